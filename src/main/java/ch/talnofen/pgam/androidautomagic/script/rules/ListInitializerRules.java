/*
 * Parses '[start to end]' or '[start to end, step]' into a LIST_INITIALIZER node. Missing parts
 * are recorded on the marker, and the method returns true in every case.
 */
package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

public class ListInitializerRules {

    public static boolean parseListInitializer(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("list initializer");

        TokenMatchers.expect(parseBuilder, marker, TokenType2.LBRACKET);
        ExpressionRules.expectExpression(parseBuilder, marker);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.TO);
        ExpressionRules.expectExpression(parseBuilder, marker);

        // Optional step expression after a comma
        if (TokenMatchers.accept(parseBuilder, TokenType2.COMMA)) {
            ExpressionRules.expectExpression(parseBuilder, marker);
        }

        // A missing ']' is recorded as an error, and the node is still completed.
        TokenMatchers.expect(parseBuilder, marker, TokenType2.RBRACKET);

        marker.complete(TokenType.LIST_INITIALIZER);

        return true;
    }

}
