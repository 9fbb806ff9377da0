/*
 * Parses 'if (condition) expression' with an optional 'else expression' into an IF node. Missing
 * tokens and expressions are recorded on the if marker, and the method returns true in every case.
 */
package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

public class IfRules {

    public static boolean parseIf(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("if");

        TokenMatchers.expect(parseBuilder, marker, TokenType2.IF);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.LPAREN);
        ExpressionRules.expectExpression(parseBuilder, marker);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.RPAREN);
        ExpressionRules.expectExpression(parseBuilder, marker);

        // The else marker starts before the keyword, so the ELSE node covers the keyword and its
        // branch. Without else the marker is dropped and no ELSE node appears.
        ParseMarker elseMarker = parseBuilder.startMarker("else");

        if (TokenMatchers.accept(parseBuilder, TokenType2.ELSE)) {
            // A missing else branch is reported on the outer if marker rather than the else
            // marker.
            ExpressionRules.expectExpression(parseBuilder, marker);

            elseMarker.complete(TokenType.ELSE);
        } else {
            elseMarker.drop();
        }

        marker.complete(TokenType.IF);

        return true;
    }

}
