/*
 * Recursive-descent rules for operator expressions, with one method per precedence level:
 * assignment at the top, then logical expression, logical term, equality, relational, additive,
 * multiplicative, and factor at the bottom. Each level parses an operand with the next lower
 * level, then loops while the current token is its operator. In each pass it consumes the
 * operator, parses another operand and completes the marker as that level's node type. precede
 * then opens a new marker around the finished node, so chains group to the left. Factors cover
 * literals, identifiers, unary operators, parentheses and calls, and hand control-flow constructs,
 * blocks and list initializers back to ExpressionRules.parseExpression so they can serve as
 * operands.
 */
package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

public class ArithmeticRules {

    /**
     * Returns false only when no operand could start. A missing operand after an operator is
     * recorded as an error and parsing goes on. As at every level, 'a = b = c' is built as (a = b)
     * = c.
     */
    public static boolean parseArithmeticAssignment(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic assignment");

        if (!parseArithmeticLogicalExpression(parseBuilder)) {
            // Dropping the unused marker leaves the tree unchanged, so the caller can try another
            // rule.
            marker.drop();
            return false;
        }

        while (TokenType.ASSIGNMENT_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticLogicalExpression(parseBuilder)) {
                marker.error("arithmetic logical expression expected");
            }
            // The node is completed even after an error, so a partial node such as 'a =' still
            // appears in the tree.
            marker.complete(TokenType.ARITHMETIC_ASSIGNMENT);
            // Reopens a marker in front of the completed node, so the next operator takes that
            // node as its left operand.
            marker = marker.precede("arithmetic logical expression");
        }

        // The last marker opened wraps no operator, so it is dropped rather than completed. A lone
        // operand therefore passes through this level without an extra node.
        marker.drop();
        return true;
    }

    public static boolean parseArithmeticLogicalExpression(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic logical expression");

        if (!parseArithmeticLogicalTerm(parseBuilder)) {
            marker.drop();
            return false;
        }

        while (TokenType.LOGICAL_EXPRESSION_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticLogicalTerm(parseBuilder)) {
                marker.error("arithmetic logical term expected");
            }
            marker.complete(TokenType.ARITHMETIC_LOGICAL_EXPRESSION);
            marker = marker.precede("arithmetic logical expression");
        }

        marker.drop();

        return true;
    }

    public static boolean parseArithmeticLogicalTerm(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic logical term");

        if (!parseArithmeticEquality(parseBuilder)) {
            marker.drop();
            return false;
        }

        while (TokenType.LOGICAL_TERM_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticEquality(parseBuilder)) {
                marker.error("arithmetic equality expected");
            }

            marker.complete(TokenType.ARITHMETIC_LOGICAL_TERM);
            marker = marker.precede("arithmetic logical term");
        }

        marker.drop();

        return true;
    }

    public static boolean parseArithmeticEquality(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic equality");

        if (!parseArithmeticRelational(parseBuilder)) {
            marker.drop();
            return false;
        }

        while (TokenType.EQUALITY_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticRelational(parseBuilder)) {
                marker.error("arithmetic relational expected");
            }

            marker.complete(TokenType.ARITHMETIC_EQUALITY);
            marker = marker.precede("arithmetic equality");
        }

        marker.drop();

        return true;
    }

    public static boolean parseArithmeticRelational(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic relational");

        if (!parseArithmeticAdditive(parseBuilder)) {
            marker.drop();
            return false;
        }

        while (TokenType.RELATIONAL_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticAdditive(parseBuilder)) {
                marker.error("arithmetic additive expression expected");
            }
            marker.complete(TokenType.ARITHMETIC_RELATIONAL);
            marker = marker.precede("arithmetic relational");
        }

        marker.drop();

        return true;
    }

    public static boolean parseArithmeticAdditive(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic additive expression");

        if (!parseArithmeticMultiplicativeTerm(parseBuilder)) {
            marker.drop();
            return false;
        }

        while (TokenType.ADDITIVE_EXPRESSION_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticMultiplicativeTerm(parseBuilder)) {
                marker.error("arithmetic multiplicative term expected");
            }

            marker.complete(TokenType.ARITHMETIC_ADDITIVE_EXPRESSION);
            // For 'a - b - c', the first pass completes a - b and this marker starts before it.
            // The second pass then completes (a - b) - c.
            marker = marker.precede("arithmetic additive expression");
        }

        marker.drop();

        return true;
    }

    public static boolean parseArithmeticMultiplicativeTerm(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic multiplicative term");

        if (!parseArithmeticFactor(parseBuilder)) {
            marker.drop();
            return false;
        }

        while (TokenType.MULTIPLICATIVE_TERM_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticFactor(parseBuilder)) {
                marker.error("arithmetic factor expected");
            }
            marker.complete(TokenType.ARITHMETIC_MULTIPLICATIVE_TERM);
            marker = marker.precede("arithmetic multiplicative term");
        }

        marker.drop();

        return true;
    }

    /**
     * Returns false only when one of the expectAny checks fails. The other branches report
     * problems through their own markers.
     */
    private static boolean parseArithmeticFactor(@NotNull ParseBuilder parseBuilder) {
        boolean parsed = true;
        ParseMarker marker = parseBuilder.startMarker("arithmetic factor");

        // An identifier followed by '(' is a call. The factor marker is dropped because
        // parseMethodCall creates its own node.
        if (TokenType2.IDENTIFIER.accepts(parseBuilder.currentToken().kind)
                && TokenType2.LPAREN.accepts(parseBuilder.lookAhead(1).kind)) {
            marker.drop();
            parseMethodCall(parseBuilder);
        } else if (TokenType2.WHILE.accepts(parseBuilder.currentToken().kind)
                || TokenType2.FOR.accepts(parseBuilder.currentToken().kind)
                || TokenType2.IF.accepts(parseBuilder.currentToken().kind)
                || TokenType2.LBRACE.accepts(parseBuilder.currentToken().kind)
                || TokenType2.LBRACKET.accepts(parseBuilder.currentToken().kind)) {
            // Control-flow keywords, '{' and '[' start full expressions, which parseExpression
            // routes to their own rules.
            marker.drop();
            ExpressionRules.parseExpression(parseBuilder);
        } else if (TokenMatchers.accept(parseBuilder, TokenType2.NOT)) {
            // After '!', the operand may be a parenthesized expression, a call, a block, or a
            // single identifier or literal. The marker is completed so the operator and its
            // operand form one ARITHMETIC_FACTOR node. The operand is not parsed as a factor, so a
            // second prefix operator, as in '!!x', reaches expectAny, whose list does not include
            // it.
            if (parseBuilder.currentToken().kind == TokenType2.LPAREN) {
                parseParenthesizedExpression(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenType2.IDENTIFIER
                    && parseBuilder.lookAhead(1).kind == TokenType2.LPAREN) {
                parseMethodCall(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenType2.LBRACE) {
                BlockRules.parseBlock(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else {
                parsed = TokenMatchers.expectAny(parseBuilder, marker,
                        TokenType2.IDENTIFIER,
                        TokenType2.INTEGER_LITERAL,
                        TokenType2.FLOATING_POINT_LITERAL,
                        TokenType2.TRUE,
                        TokenType2.FALSE,
                        TokenType2.CHARACTER,
                        TokenType2.STRING_LITERAL);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            }
        } else if (TokenMatchers.acceptAny(parseBuilder, TokenType2.PLUS, TokenType2.MINUS)) {
            // Unary plus and minus allow the same operand shapes as '!', except that a
            // single-token operand must be an identifier or a number.
            if (parseBuilder.currentToken().kind == TokenType2.LPAREN) {
                parseParenthesizedExpression(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenType2.IDENTIFIER
                    && parseBuilder.lookAhead(1).kind == TokenType2.LPAREN) {
                parseMethodCall(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenType2.LBRACE) {
                BlockRules.parseBlock(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else {
                parsed = TokenMatchers.expectAny(parseBuilder, marker,
                        TokenType2.IDENTIFIER,
                        TokenType2.INTEGER_LITERAL,
                        TokenType2.FLOATING_POINT_LITERAL);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            }
        } else if (parseBuilder.currentToken().kind == TokenType2.LPAREN) {
            parseParenthesizedExpression(parseBuilder);
            marker.drop();
        } else {
            // Only this list includes NULL, so '-null' and '!null' are rejected by the lists
            // above.
            parsed = TokenMatchers.expectAny(parseBuilder, marker,
                    TokenType2.IDENTIFIER,
                    TokenType2.INTEGER_LITERAL,
                    TokenType2.FLOATING_POINT_LITERAL,
                    TokenType2.TRUE,
                    TokenType2.FALSE,
                    TokenType2.CHARACTER,
                    TokenType2.STRING_LITERAL,
                    TokenType2.NULL);
            marker.drop();
        }

        return parsed;
    }

    /**
     * A missing parenthesis or inner expression is recorded on this marker, and the node is still
     * completed.
     */
    private static void parseParenthesizedExpression(@NotNull ParseBuilder parseBuilder) {
        ParseMarker parenthesizedMarker = parseBuilder.startMarker("parenthesized arithmetic expression");
        TokenMatchers.expect(parseBuilder, parenthesizedMarker, TokenType2.LPAREN);
        ExpressionRules.expectExpression(parseBuilder, parenthesizedMarker);
        TokenMatchers.expect(parseBuilder, parenthesizedMarker, TokenType2.RPAREN);
        parenthesizedMarker.complete(TokenType.PARENTHESIZED_ARITHMETIC_EXPRESSION);
    }

    /**
     * Parses the name, '(' and comma-separated arguments up to ')'. A METHOD_CALL_EXPRESSION node
     * is completed even when the loop stops early on an error.
     */
    private static void parseMethodCall(ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("method call expression");

        TokenMatchers.expect(parseBuilder, marker, TokenType2.IDENTIFIER);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.LPAREN);

        boolean hadComma = false;
        // accept consumes ')' when present, so the loop ends right after the closing parenthesis,
        // and 'f()' leaves at once.
        while (!TokenMatchers.accept(parseBuilder, TokenType2.RPAREN)) {
            // End of input stops the argument loop with an error instead of trying to parse
            // another argument.
            if (parseBuilder.currentToken().kind == TokenType2.EOF) {
                marker.error("')' or ',' expected");
                break;
            }

            // If the first argument cannot be parsed, the error reads "')' or ',' expected". After
            // a comma, a missing argument reads 'expression expected'. For 'f(a, b)', the loop
            // parses a, accepts ',', parses b, then stops at ')'.
            String expectedFollowingMessage = hadComma ? "expression expected" : "')' or ',' expected";

            if (!ExpressionRules.expectExpressionOrError(parseBuilder, marker, expectedFollowingMessage)) {
                break;
            }

            // After an argument the next token must be ')' or ','. Anything else ends the call
            // with an error, so 'f(a b)' reports "')' or ',' expected" at b.
            if (!TokenType2.RPAREN.accepts(parseBuilder.currentToken().kind)) {
                hadComma = TokenMatchers.accept(parseBuilder, TokenType2.COMMA);
                if (!hadComma) {
                    marker.error("')' or ',' expected");
                    break;
                }
            } else {
                hadComma = false;
            }

            // A trailing comma directly before ')' is missing an argument
            if (TokenType2.RPAREN.accepts(parseBuilder.currentToken().kind) && hadComma) {
                marker.error("expression expected");
            }
        }

        marker.complete(TokenType.METHOD_CALL_EXPRESSION);
    }

}
