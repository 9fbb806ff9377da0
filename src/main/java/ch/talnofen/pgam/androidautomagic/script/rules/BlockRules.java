package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.script.TokenKind;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

/**
 * A block is an expression list enclosed in braces.
 */
public class BlockRules {

    public static void parseBlock(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("block");

        TokenMatchers.expect(parseBuilder, marker, TokenKind.LBRACE);
        // The list stops at '}' without consuming it, so the closing brace is matched on the next
        // line.
        ExpressionRules.parseExpressionList(parseBuilder, TokenKind.RBRACE);
        TokenMatchers.expect(parseBuilder, marker, TokenKind.RBRACE);

        marker.complete(TokenType.BLOCK);
    }

}
