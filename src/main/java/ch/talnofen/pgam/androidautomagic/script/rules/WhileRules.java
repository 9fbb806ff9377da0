/*
 * Parses 'while (condition) body' into a WHILE node: the keyword, '(', a condition expression, ')'
 * and a body expression. Missing pieces become errors on the while marker and the node is
 * completed regardless, so parseExpression reports success once the keyword is seen.
 */
package ch.talnofen.pgam.androidautomagic.script.rules;

import ch.talnofen.pgam.androidautomagic.parser.ParseBuilder;
import ch.talnofen.pgam.androidautomagic.parser.ParseMarker;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.parser.TokenMatchers;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;

import org.jetbrains.annotations.NotNull;

public class WhileRules {

    public static void parseWhile(@NotNull ParseBuilder parseBuilder) {
        ParseMarker marker = parseBuilder.startMarker("while");

        TokenMatchers.expect(parseBuilder, marker, TokenType2.WHILE);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.LPAREN);
        ExpressionRules.expectExpression(parseBuilder, marker);
        TokenMatchers.expect(parseBuilder, marker, TokenType2.RPAREN);
        ExpressionRules.expectExpression(parseBuilder, marker);

        marker.complete(TokenType.WHILE);
    }

}
