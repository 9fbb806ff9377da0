/*
 * Colours {...} scripts embedded in an EditText and underlines their parse errors, redoing this
 * after each text change through the watcher that install adds. When the text has placeholders,
 * updateHighlight clears old character styles, stops the parser stored in the view's tag and
 * stores a new one. highlightScripts then finds top-level brace pairs, highlightScript paints each
 * blue and parses it, and highlightTokens maps error positions back into the full text. The
 * no-suggestions input flag follows whether scripts are present, unless the view already had it at
 * install.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installs script highlighting on an {@link EditText} view.
 *
 */
public class ScriptHighlighter {

  @NonNls
  private static final Logger logger = Logger.getLogger(ScriptHighlighter.class.getName());

  private static final int GREEN = Color.rgb(0, 150, 0);
  private static final int RED = Color.rgb(150, 0, 0);

  @SuppressWarnings("unused")
  private static final int PURPLE = Color.rgb(150, 0, 150);
  private static final int BLUE = Color.rgb(0, 0, 150);
  @SuppressWarnings("unused")
  private static final int GREY = Color.rgb(150, 150, 150);

  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

  /**
   * Holds only static members, so no instances are made.
   */
  private ScriptHighlighter() {
  }

  private static void highlightTokens(ParseNode parseTree, final Editable text, final int offset) {

    // Characters from the script's start to the end of the whole text, used to keep error spans
    // inside it.
    final int length = text.length() - offset;

    // Underline each parse error
    for (Object o : parseTree.collectTokens()) {
      ParseError p = (ParseError) o;

      int start = p.getStart();
      int end = p.getEnd();

      Token firstToken = parseTree.findNodeAt(start).tokenAt(start);

      // An error on whitespace is moved to the character before it
      if (firstToken != null && TokenType.WHITESPACE.accepts(firstToken.kind)) {
        start = firstToken.start - 1;
      }

      // A zero-width error is widened to one character so it can be seen.
      if (start == end) {
        end++;
      }

      // Example: text length 20 and offset 5 give length 15; an error at 20-20 becomes 20-21, then
      // realStart is min(20,14)=14 and realEnd is min(21,15)=15, so the span is 19-20 in the full
      // text.
      final int realStart = Math.max(0, Math.min(start, length - 1));
      final int realEnd = Math.min(end, length);

      text.setSpan(new ForegroundColorSpan(Color.RED), realStart + offset, realEnd + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new UnderlineSpan(), realStart + offset, realEnd + offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }
  }

  /**
   * Installs script highlighting on the given view.
   *
   * @param editText the View to be setup
   */
  public static void highlight(@NotNull final EditText editText) {
    install(editText, null);
  }

  public static void install(@NotNull final EditText editText, @Nullable final HighlightListener listener) {
    // Records whether suggestions were already off at install; if so, updateHighlight never
    // changes the input type.
    final boolean flagSet = (editText.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0;

    editText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(final Editable s) {
        updateHighlight(editText, flagSet, listener);
      }
    });

    // Runs once now so text present before install is highlighted too.
    updateHighlight(editText, flagSet, listener);
  }

  static void updateHighlight(@NotNull final EditText editText, final boolean keepRawText, @Nullable final HighlightListener listener) {
    final Editable text = editText.getText();

    if (PlaceholderFormatter.hasPlaceholders(text.toString())) {
      final ExpressionParser parser = (ExpressionParser) editText.getTag(R.id.parser_tag);

      if (parser != null) {
        // requestStop makes that parser's loop exit at its next check if it is still running.
        parser.requestStop();
      }

      // The stored parser is the one that parses the scripts, so a later edit can stop it.
      final ExpressionParser newParser = new ExpressionParser();
      editText.setTag(R.id.parser_tag, newParser);

      // Remove colour markup e.g. fore colour spans
      for (final CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
        text.removeSpan(span);
      }

      // Highlight the embedded scripts
      final boolean hasScripts = highlightScripts(text, newParser);

      // Suggestions are switched off only when the flag is not already set and at least one closed
      // script was found.
      if (!keepRawText && hasScripts && (editText.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0) {
        // Disable suggestions while scripts are present
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      }
    } else {
      // Remove colour markup e.g. fore colour spans
      for (final CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
        text.removeSpan(span);
      }
      if (!keepRawText && (editText.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
        // Re-enable suggestions
        editText.setInputType(editText.getInputType() & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      }
    }
  }

  // Search out the scripts {<script>} and highlight the contents
  private static boolean highlightScripts(final Editable s, final ExpressionParser parser) {
    final StringBuilder currentScript = new StringBuilder(10);

    boolean foundScript = false;

    // Brace nesting depth; only braces inside an outer pair are kept as script text.
    int scriptsLevel = 0;

    final char[] chars = s.toString().toCharArray();

    for (int i = 0; i < chars.length; i++) {
      final char c = chars[i];

      if (c == '{') {
        if (scriptsLevel > 0) {
          currentScript.append(c);
        }

        scriptsLevel++;
      } else if (c == '}' && scriptsLevel > 0) {

        // Reached only for a closing brace inside a script, since one with no open brace is
        // ignored. For {a{b}c} the inner pair stays in the text and only the last brace ends the
        // script a{b}c.
        scriptsLevel--;
        if (scriptsLevel > 0) {
          currentScript.append(c);
        } else if (scriptsLevel == 0) {
          foundScript = true;

          final String script = currentScript.toString();
          currentScript.setLength(0);

          // For {abc} at indices 0-4 the closing brace is at i=4, so the script runs from 1 to 4
          // and the blue span from 0 to 5 covers both braces.
          highlightScript(i - script.length(), i, script, s, parser);
        }
      } else if (scriptsLevel > 0) {
        currentScript.append(c);
      }
    }

    // A brace left open at the end is never highlighted and does not count as a script.
    return foundScript;
  }

  private static void highlightScript(final int start, final int end, final String script, final Editable editable, final ExpressionParser parser) {
    editable.setSpan(new ForegroundColorSpan(BLUE), start - 1, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    try {
      String trimmedScript = script;
      // Only the first format-specifier match counts, and everything from it to the end is
      // dropped.
      final Matcher matcher = PlaceholderFormatter.formatPattern.matcher(script);
      if (matcher.find()) {
        // cut off the format specifier before parsing the script
        trimmedScript = script.substring(0, matcher.start());
      }

      // A plain identifier is only coloured, not parsed or checked for errors.
      if (!PlaceholderFormatter.isIdentifier(trimmedScript)) {
        final BufferedTokenStream tokens = new BufferedTokenStream(new Lexer(new StringReader(trimmedScript)));
        // The same parser serves every script in the text, and parse replaces its context, so the
        // result must be read before the next script.
        parser.parse(tokens);

        highlightTokens(parser.getResult(), editable, start);
      }

    } catch (final IOException e) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Could not parse script", e);
      }
    }
  }

}
