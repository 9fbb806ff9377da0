/*
 * Parses a braced block, '{' then an expression list ending at '}' then '}', and completes a BLOCK
 * node. The list stops before the closing brace without consuming it, so the second expect
 * consumes it, and a missing brace is recorded on the block marker.
 */
package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

public class BlockRules {

    public static void parseBlock(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("block");

        TokenMatchers.expect(parseBuilder, marker, TokenType2.LBRACE);
        ExpressionRules.parseExpressionList(parseBuilder, TokenType2.RBRACE);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.RBRACE);

        marker.complete(TokenType.BLOCK);
    }

}
