package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.script.TokenKind;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

/**
 * Parses "for (name in expression) body"; each missing part is recorded as an error and parsing
 * continues.
 */
public class ForRules {

    public static void parseFor(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("for");

        TokenMatchers.expect(parseBuilder, marker, TokenKind.FOR);
        TokenMatchers.expect(parseBuilder, marker, TokenKind.LPAREN);
        TokenMatchers.expect(parseBuilder, marker, TokenKind.IDENTIFIER);
        TokenMatchers.expect(parseBuilder, marker, TokenKind.IN);
        ExpressionRules.expectExpression(parseBuilder, marker);
        TokenMatchers.expect(parseBuilder, marker, TokenKind.RPAREN);
        // The loop body is any expression, so a block or a single expression both work.
        ExpressionRules.expectExpression(parseBuilder, marker);

        marker.complete(TokenType.FOR);
    }
}
