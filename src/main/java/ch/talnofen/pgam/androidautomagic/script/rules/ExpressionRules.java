/*
 * Entry points for parsing one expression or a sequence of expressions. parseExpression chooses a
 * rule from the first token: while, for, if, block and list initializer have dedicated rules, and
 * everything else goes to the arithmetic precedence chain. parseExpressionList repeats
 * parseExpression until a given terminator or end of input, skipping semicolons and reporting
 * missing separators. The expect variants attach their errors to the caller's marker.
 */
package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.parser.Token;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ExpressionRules {

    @NonNls
    private static final Logger LOGGER = Logger.getLogger(ExpressionRules.class.getName());

    private ExpressionRules() {
    }

    public static boolean expectExpression(@NotNull ParseBuilder parseBuilder, ParseMarker parent) {
        return expectExpressionOrError(parseBuilder, parent, "expression expected");
    }

    /**
     * Errors go on the parent marker, so they are reported on the enclosing construct.
     */
    public static boolean expectExpressionOrError(@NotNull ParseBuilder parseBuilder, ParseMarker parent, @NonNls @NotNull String error) {
        if (!parseExpression(parseBuilder)) {
            parent.error(error);
            return false;
        }
        return true;
    }

    public static boolean parseExpression(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("expression");

        try {
            if (parseBuilder.currentToken().kind == TokenType2.WHILE) {
                WhileRules.parseWhile(parseBuilder);
                return true;
            } else if (parseBuilder.currentToken().kind == TokenType2.FOR) {
                ForRules.parseFor(parseBuilder);
                return true;
            } else if (parseBuilder.currentToken().kind == TokenType2.IF) {
                IfRules.parseIf(parseBuilder);
                return true;
            } else if (parseBuilder.currentToken().kind == TokenType2.LBRACE) {
                BlockRules.parseBlock(parseBuilder);
                return true;
            } else if (parseBuilder.currentToken().kind == TokenType2.LBRACKET) {
                ListInitializerRules.parseListInitializer(parseBuilder);
                return true;
            } else {
                // Only this branch can return false. The keyword branches commit as soon as their
                // first token matches.
                return ArithmeticRules.parseArithmeticAssignment(parseBuilder);
            }
        } finally {
            // Running in finally wraps every branch in an EXPRESSION node, including a failed
            // arithmetic parse.
            marker.complete(TokenType.EXPRESSION);
        }
    }

    public static void parseExpressionList(@NotNull ParseBuilder parseBuilder, @NotNull TokenType2 terminator) {
        ParseMarker marker = parseBuilder.startMarker("expression list");

        boolean expressionSeen = false;

        // Stops at the terminator without consuming it, so the caller can check it with expect, as
        // parseBlock does with '}'.
        while (parseBuilder.currentToken().kind != terminator) {
            Token beginToken = parseBuilder.currentToken();

            if (parseBuilder.currentToken().kind == TokenType2.EOF) {
                break;
            }

            // Semicolons before and after an expression are skipped, so ';;a;;' holds a single
            // expression.
            TokenMatchers.acceptRepeated(parseBuilder, marker, TokenType2.SEMICOLON);

            expectExpression(parseBuilder, marker);
            expressionSeen = true;

            TokenMatchers.acceptRepeated(parseBuilder, marker, TokenType2.SEMICOLON);

            try {
                // Two expressions in a row need a separator. In 'a b' the token before b is a, so
                // "';' expected" is reported, whereas in '{x} y' the preceding '}' is enough.
                if (parseBuilder.hasOffset(-1)) {
                    Token lookbehindToken = parseBuilder.lookAhead(-1);
                    if (parseBuilder.currentToken().kind != terminator
                            && TokenType2.SEMICOLON != lookbehindToken.kind
                            && TokenType2.RBRACE != lookbehindToken.kind) {
                        marker.error("';' expected");
                    }
                }
            } catch (IllegalStateException e) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Lookbehind failed", e);
                }
            }

            // Skip the token if nothing was consumed, so the loop always makes progress
            if (parseBuilder.currentToken() == beginToken) {
                parseBuilder.consumeToken();
            }
        }

        // An empty list, such as '{}', is reported as an error.
        if (!expressionSeen) {
            marker.error("expression expected");
        }

        marker.complete(TokenType.EXPRESSION_LIST);
    }

}
