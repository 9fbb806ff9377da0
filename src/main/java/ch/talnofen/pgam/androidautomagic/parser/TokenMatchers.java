/*
 * Helpers that test the current token's kind against TokenTests and consume it on a match. The
 * expect forms also record an error on the marker, while the accept forms fail silently. None
 * consumes anything when nothing matches.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class TokenMatchers {

  public static boolean expect(@NotNull ParseBuilder context, @NotNull ParseMarker marker, @NotNull TokenTest test) {
    boolean result = false;

    if (test.accepts(context.currentToken().kind)) {
      context.consumeToken();
      result = true;
    } else {
      marker.error('"' + test.toString() + "\" expected");
    }

    return result;
  }

  public static boolean expectAny(@NotNull ParseBuilder context, @NotNull ParseMarker marker, @NotNull TokenTest... tests) {
    int size = tests.length;

    boolean result = false;

    // Tests are tried in order and the first match wins, so at most one token is consumed.
    for (int i = 0; i < size; i++) {
      if (tests[i].accepts(context.currentToken().kind)) {
        context.consumeToken();

        result = true;

        break;
      }
    }

    if (!result) {
      // The message lists every test, e.g. "[ADD_OPERATOR, MUL_OPERATOR]" expected; with no tests
      // it reads "[]" expected.
      marker.error('"' + Arrays.asList(tests).toString() + "\" expected");
    }

    return result;
  }

  public static boolean accept(@NotNull ParseBuilder context, @NotNull TokenTest test) {
    boolean result = false;

    if (test.accepts(context.currentToken().kind)) {
      context.consumeToken();

      result = true;
    }

    return result;
  }

  public static boolean acceptAny(@NotNull ParseBuilder context, @NotNull TokenTest... tests) {
    int size = tests.length;

    boolean result = false;

    for (int i = 0; i < size; i++) {
      if (tests[i].accepts(context.currentToken().kind)) {
        context.consumeToken();

        result = true;

        break;
      }
    }

    return result;
  }

  public static boolean acceptRepeated(ParseBuilder context, ParseMarker marker, TokenTest test) {
    boolean result = false;

    // Consumes a whole run of matching tokens and returns true if there was at least one.
    while (test.accepts(context.currentToken().kind)) {
      context.consumeToken();
      result = true;
    }

    return result;
  }
}
