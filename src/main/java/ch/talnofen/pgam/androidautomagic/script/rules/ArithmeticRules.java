package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.script.TokenKind;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

/**
 * Recursive descent rules, one per precedence level from assignment down to factor; each level is
 * left-associative.
 */
public class ArithmeticRules {

    public static boolean parseArithmeticAssignment(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("arithmetic assignment");

        if (!parseArithmeticLogicalExpression(parseBuilder)) {
            marker.drop();
            return false;
        }

        // Each completed node gets a new marker in front of it, so "a = b = c" groups as "(a = b)
        // = c".
        while (TokenType.ASSIGNMENT_OPERATOR.accepts(parseBuilder.currentToken().kind)) {
            parseBuilder.consumeToken();
            if (!parseArithmeticLogicalExpression(parseBuilder)) {
                // The error is recorded but the node is still completed, so parsing continues
                // after a missing operand.
                marker.error("arithmetic logical expression expected");
            }
            marker.complete(TokenType.ARITHMETIC_ASSIGNMENT);
            marker = marker.precede("arithmetic logical expression");
        }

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

    private static boolean parseArithmeticFactor(@NotNull ParseBuilder parseBuilder) {
        boolean parsed = true;
        ParseMarker marker = parseBuilder.startMarker("arithmetic factor");

        // An identifier directly followed by '(' is a method call, which needs one token of
        // lookahead.
        if (TokenKind.IDENTIFIER.accepts(parseBuilder.currentToken().kind)
                && TokenKind.LPAREN.accepts(parseBuilder.lookAhead(1).kind)) {
            marker.drop();
            parseMethodCall(parseBuilder);
        } else if (TokenKind.WHILE.accepts(parseBuilder.currentToken().kind)
                || TokenKind.FOR.accepts(parseBuilder.currentToken().kind)
                || TokenKind.IF.accepts(parseBuilder.currentToken().kind)
                || TokenKind.LBRACE.accepts(parseBuilder.currentToken().kind)
                || TokenKind.LBRACKET.accepts(parseBuilder.currentToken().kind)) {
            marker.drop();
            ExpressionRules.parseExpression(parseBuilder);
        } else if (TokenMatchers.accept(parseBuilder, TokenKind.NOT)) {
            if (parseBuilder.currentToken().kind == TokenKind.LPAREN) {
                parseParenthesizedExpression(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenKind.IDENTIFIER
                    && parseBuilder.lookAhead(1).kind == TokenKind.LPAREN) {
                parseMethodCall(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenKind.LBRACE) {
                BlockRules.parseBlock(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else {
                parsed = TokenMatchers.expectAny(parseBuilder, marker,
                        TokenKind.IDENTIFIER,
                        TokenKind.INTEGER_LITERAL,
                        TokenKind.FLOATING_POINT_LITERAL,
                        TokenKind.TRUE,
                        TokenKind.FALSE,
                        TokenKind.CHARACTER,
                        TokenKind.STRING_LITERAL);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            }
        } else if (TokenMatchers.acceptAny(parseBuilder, TokenKind.PLUS, TokenKind.MINUS)) {
            if (parseBuilder.currentToken().kind == TokenKind.LPAREN) {
                parseParenthesizedExpression(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenKind.IDENTIFIER
                    && parseBuilder.lookAhead(1).kind == TokenKind.LPAREN) {
                parseMethodCall(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else if (parseBuilder.currentToken().kind == TokenKind.LBRACE) {
                BlockRules.parseBlock(parseBuilder);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            } else {
                parsed = TokenMatchers.expectAny(parseBuilder, marker,
                        TokenKind.IDENTIFIER,
                        TokenKind.INTEGER_LITERAL,
                        TokenKind.FLOATING_POINT_LITERAL);
                marker.complete(TokenType.ARITHMETIC_FACTOR);
            }
        } else if (parseBuilder.currentToken().kind == TokenKind.LPAREN) {
            parseParenthesizedExpression(parseBuilder);
            marker.drop();
        } else {
            // Plain operands; null is only accepted here, not after a unary operator.
            parsed = TokenMatchers.expectAny(parseBuilder, marker,
                    TokenKind.IDENTIFIER,
                    TokenKind.INTEGER_LITERAL,
                    TokenKind.FLOATING_POINT_LITERAL,
                    TokenKind.TRUE,
                    TokenKind.FALSE,
                    TokenKind.CHARACTER,
                    TokenKind.STRING_LITERAL,
                    TokenKind.NULL);
            marker.drop();
        }

        return parsed;
    }

    private static void parseParenthesizedExpression(@NotNull ParseBuilder parseBuilder) {
        ParseMarker parenthesizedMarker = parseBuilder.startMarker("parenthesized arithmetic expression");
        TokenMatchers.expect(parseBuilder, parenthesizedMarker, TokenKind.LPAREN);
        ExpressionRules.expectExpression(parseBuilder, parenthesizedMarker);
        TokenMatchers.expect(parseBuilder, parenthesizedMarker, TokenKind.RPAREN);
        parenthesizedMarker.complete(TokenType.PARENTHESIZED_ARITHMETIC_EXPRESSION);
    }

    /**
     * Parses "name(arg, ...)"; empty argument lists are allowed, and EOF or a missing separator
     * ends the loop with an error instead of spinning.
     */
    private static void parseMethodCall(ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("method call expression");

        TokenMatchers.expect(parseBuilder, marker, TokenKind.IDENTIFIER);
        TokenMatchers.expect(parseBuilder, marker, TokenKind.LPAREN);

        boolean hadComma = false;
        while (!TokenMatchers.accept(parseBuilder, TokenKind.RPAREN)) {
            if (parseBuilder.currentToken().kind == TokenKind.EOF) {
                marker.error("')' or ',' expected");
                break;
            }

            // After a comma a missing argument is reported as "expression expected"; otherwise the
            // message asks for ')' or ','.
            String expectedFollowingMessage = hadComma ? "expression expected" : "')' or ',' expected";

            if (!ExpressionRules.expectExpressionOrError(parseBuilder, marker, expectedFollowingMessage)) {
                break;
            }

            if (!TokenKind.RPAREN.accepts(parseBuilder.currentToken().kind)) {
                hadComma = TokenMatchers.accept(parseBuilder, TokenKind.COMMA);
                if (!hadComma) {
                    marker.error("')' or ',' expected");
                    break;
                }
            } else {
                hadComma = false;
            }

            // A trailing comma directly before ')' is missing an argument
            if (TokenKind.RPAREN.accepts(parseBuilder.currentToken().kind) && hadComma) {
                marker.error("expression expected");
            }
        }

        marker.complete(TokenType.METHOD_CALL_EXPRESSION);
    }

}
