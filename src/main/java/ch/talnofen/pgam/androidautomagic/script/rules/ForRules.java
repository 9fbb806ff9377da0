/*
 * Parses 'for (name in expression) body' into a FOR node. The parts are the keyword, '(', a loop
 * variable identifier, 'in', the iterated expression, ')' and a body expression. Each missing
 * piece is recorded on the for marker and parsing continues, so the FOR node is completed even for
 * broken input.
 */
package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

public class ForRules {

    public static void parseFor(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("for");

        TokenMatchers.expect(parseBuilder, marker, TokenType2.FOR);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.LPAREN);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.IDENTIFIER);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.IN);
        ExpressionRules.expectExpression(parseBuilder, marker);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.RPAREN);
        // The body may be any expression, such as a block or a single arithmetic expression.
        ExpressionRules.expectExpression(parseBuilder, marker);

        marker.complete(TokenType.FOR);
    }
}
