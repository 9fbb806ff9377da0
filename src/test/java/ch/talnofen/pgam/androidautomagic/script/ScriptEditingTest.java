/*
 * Exercises the three script-editing surfaces through the running app. An imported flow supplies a
 * write-to-log action. Its text field colors each braced script, underlines where one fails to
 * parse, and turns off suggestions while scripts are present. The text editor, opened on a global
 * variable, moves the cursor, reformats XML and applies its font size, typeface and wrap settings.
 * The change-value dialog rewrites globals while keeping each value a number, boolean or date.
 */
package ch.talnofen.pgam.androidautomagic.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.FlowEditorTest;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.editor.TextEditorActivity;
import ch.talnofen.pgam.androidautomagic.execution.GlobalVariables;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import ch.talnofen.pgam.androidautomagic.util.DateUtils2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screens that edit scripts: highlighted fields, the text editor and the change-value dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEditingTest {

  /**
   * A flow export in the app's XML form. It holds one write-to-log action whose text has a plain
   * placeholder, a formatted one and one that does not parse. It also holds a disabled flow whose
   * trigger container is connected to that action.
   */
  static final String FLOW = "<data version=\"1.12.0\">"
      + "<action type=\"write_to_log\"><useDefaultName>false</useDefaultName><name>Log it</name>"
      + "<text>n={global_n} sum={1 + 2, numberformat, 0.0} bad={1 +} end</text></action>"
      + "<flow type=\"flow\"><name>Placeholders</name><enabled>false</enabled>"
      + "<triggercontainer id=\"t1\" x=\"105.0\" y=\"17.5\"></triggercontainer>"
      + "<actioncontainer id=\"t2\" x=\"105.0\" y=\"192.5\">Log it</actioncontainer>"
      + "<connection from=\"t1\" to=\"t2\" type=\"NORMAL\" sourcePosition=\"SOUTH\" targetPosition=\"NORTH\" />"
      + "</flow></data>";

  @Test
  public void actionFieldMarksScriptsAndUnderlinesTheParseError() {
    AppHost host = AppHost.launchReady();
    // Importing goes through the service's catalog-import intent, with the XML passed as UTF-8
    // bytes. Settling lets the import finish and the editor open before the node is pressed.
    host.startService(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.CATALOG_IMPORT")
        .setClass(host.app, ActionManagerService.class)
        .putExtra("data", FLOW.getBytes(StandardCharsets.UTF_8)));
    host.settle();
    // The imported flow opens in the flow editor: its action node's edit button.
    FlowEditorTest.press(host, 1, "edit");
    EditText field = host.top(ActionActivity.class).findViewById(R.id.text_edit_text);

    field.setText("a {x, dateformat, HH:mm} b {(1 + 2} c");
    Editable text = field.getText();
    List<String> blue = new ArrayList<>();
    for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
      blue.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
    }
    // Both braced parts are colored, including the one that does not parse.
    assertTrue(blue.toString(), blue.contains("{x, dateformat, HH:mm}") && blue.contains("{(1 + 2}"));
    UnderlineSpan[] errors = text.getSpans(0, text.length(), UnderlineSpan.class);
    assertEquals(1, errors.length);
    // ')' is missing where the script ends.
    assertEquals(34, text.getSpanStart(errors[0]));
    // While the text holds scripts the field sets the no-suggestions flag. Replacing it with plain
    // text removes both the color spans and that flag.
    assertTrue((field.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);

    field.setText("plain");
    assertEquals(0, field.getText().getSpans(0, 5, ForegroundColorSpan.class).length);
    assertEquals(0, field.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  }

  @Test
  public void textEditorMovesFormatsXmlAndFollowsItsSettings() {
    AppHost host = AppHost.launchReady();
    host.service().getGlobalVariables().set("global_xml", "<a><b>x</b></a>");
    host.tap("Global variables");
    host.tap("global_xml");
    host.tap("Show in text editor");
    TextEditorActivity editor = host.top(TextEditorActivity.class);
    EditText text = editor.findViewById(R.id.text_editor_edit_text);
    assertEquals("<a><b>x</b></a>", text.getText().toString());

    host.tap("Down");
    // Down moves the cursor to the end of the 15-character text, and Up moves it back to the
    // start.
    assertEquals(15, text.getSelectionStart());
    host.tap("Up");
    assertEquals(0, text.getSelectionStart());
    host.tap("Format XML");
    // After formatting, each nested element sits on its own line, indented two spaces per level.
    assertTrue(text.getText().toString(), text.getText().toString().endsWith("<a>\n  <b>x</b>\n</a>\n"));
    text.setText("<a>");
    host.tap("Format XML");
    // Text that is not well-formed XML is left as typed, and a toast gives the reason.
    assertEquals("The text is not well-formed XML", ShadowToast.getTextOfLatestToast());
    assertEquals("<a>", text.getText().toString());

    // By default the editor uses sans serif without line wrap, so it scrolls horizontally.
    assertEquals(Typeface.SANS_SERIF, text.getTypeface());
    assertTrue(text.getHorizontallyScrolling());
    host.tap("Settings");
    host.tap("Font size");
    host.tap("20");
    host.tap("Typeface");
    host.tap("Monospace");
    host.tap("Line wrap");
    float density = editor.getResources().getDisplayMetrics().scaledDensity;
    // The size is in scaled pixels, so the view reports 20 times the scaled density, for example
    // 40 at a density of 2.
    assertEquals(20 * density, text.getTextSize(), 0.01);
    assertEquals(Typeface.MONOSPACE, text.getTypeface());
    assertFalse(text.getHorizontallyScrolling());
  }

  @Test
  public void changeValueDialogKeepsTheTypeOfTheValue() {
    AppHost host = AppHost.launchReady();
    GlobalVariables globals = host.service().getGlobalVariables();
    // The count is stored as a string, yet the dialog still offers it in its number field.
    globals.set("global_count", "12");
    globals.set("global_flag", true);
    long when = DateUtils2.createDateTime(2030, 1, 2, 3, 4, 0, 0).getTime();
    globals.set("global_when", when);
    host.tap("Global variables");

    host.tap("global_count");
    host.tap("Change value '12'");
    EditText number = AppHost.topDialog().findViewById(R.id.number_edit_text);
    assertEquals("12", number.getText().toString());
    host.tap("OK");
    // Confirming without a change stores the value back as a Long rather than the original string.
    assertEquals(12L, globals.get("global_count"));
    host.tap("global_count");
    host.tap("Change value '12'");
    AppHost.topDialog().<EditText>findViewById(R.id.number_edit_text).setText("2.5");
    host.tap("OK");
    // A decimal entry becomes a Double.
    assertEquals(2.5, globals.get("global_count"));
    host.tap("global_count");
    host.tap("Change value '2.5'");
    AppHost.topDialog().<EditText>findViewById(R.id.number_edit_text).setText(" ");
    host.tap("OK");
    // A blank entry sets the variable to null.
    assertNull(globals.get("global_count"));

    host.tap("global_flag");
    host.tap("Change value 'true'");
    host.tap("false");
    host.tap("OK");
    assertEquals(false, globals.get("global_flag"));

    host.tap("global_when");
    host.tap("Change value '" + when + "'");
    // A long value opens the date layout, and confirming it unchanged keeps the same millisecond
    // count.
    assertEquals(View.VISIBLE, AppHost.topDialog().findViewById(R.id.type_date_linear_layout).getVisibility());
    host.tap("OK");
    assertEquals(when, globals.get("global_when"));
  }
}
