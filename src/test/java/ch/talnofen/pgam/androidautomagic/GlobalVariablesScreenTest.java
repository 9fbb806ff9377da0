/*
 * Tests the global variables screen. Date values are shown to the millisecond. A variable's menu
 * copies its name or value to the clipboard, changes its type and value, opens it in the text
 * editor, or deletes it. New names are checked for the global_ prefix and text after it. The
 * helpers fill fields of whatever dialog is on top and walk through the add dialog.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.pgam.androidautomagic.editor.TextEditorActivity;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalVariablesScreenTest {

  /**
   * Sets the text of a field, found by id, in the dialog currently on top.
   */
  private static void type(int id, String text) {
    ((EditText) AppHost.topDialog().findViewById(id)).setText(text);
  }

  private static void typeName(AppHost host, String name) {
    host.tap("Add global variable");
    // The name field is found by its preset text "global_", which it still shows before anything
    // is typed.
    EditText edit = (EditText) AppHost.findText(AppHost.topDialog().getWindow().getDecorView(), "global_");
    edit.setText(name);
    host.tap("OK");
  }

  @Test
  public void addChangeCopyAndDeleteAVariable() {
    AppHost host = AppHost.launchReady();
    ActionManagerService service = host.service();
    // GregorianCalendar months count from 0, so month 0 is January in the expected text.
    service.getGlobalVariables().set("global_when", new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTimeInMillis());
    host.tap("Global variables");
    assertTrue(host.texts().contains("2024-01-02 03:04:05.000"));
    host.tap("global_when");
    host.tap("Copy '2024-01-02 03:04:05.000' to the clipboard");
    ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("2024-01-02 03:04:05.000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    assertTrue(host.top() instanceof GlobalVariablesActivity);

    typeName(host, "global_count");
    ((Spinner) AppHost.topDialog().findViewById(R.id.type_spinner)).setSelection(1);
    // Type spinner position 1 brings up the number field; position 0 (set further down) brings up
    // the string field.
    type(R.id.number_edit_text, "5");
    host.tap("OK");
    // The number typed as text is stored as a Long.
    assertEquals(5L, service.getGlobalVariables().get("global_count"));
    assertTrue(host.texts().toString(), host.texts().contains("global_count"));
    assertTrue(host.texts().contains("5"));

    // A flow changes it while the screen shows.
    service.getGlobalVariables().set("global_count", 6L);
    // Idling the main looper lets the screen's update for the changed value reach the list.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(host.texts().toString(), host.texts().contains("6"));

    host.tap("global_count");
    host.tap("Copy 'global_count' to the clipboard");
    assertEquals("global_count", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    host.tap("global_count");
    host.tap("Change value '6'");
    ((Spinner) AppHost.topDialog().findViewById(R.id.type_spinner)).setSelection(0);
    type(R.id.string_edit_text, "some text");
    host.tap("OK");
    assertEquals("some text", service.getGlobalVariables().get("global_count"));

    host.tap("global_count");
    host.tap("Show in text editor");
    assertTrue(host.top() instanceof TextEditorActivity);
    assertTrue(host.texts().contains("some text"));
    host.back();

    host.tap("global_count");
    host.tap("Delete variable 'some text'");
    host.tap("OK");
    assertFalse(host.texts().contains("global_count"));
    // The deletion is checked again on the service as host.service() returns it after stopService.
    host.stopService();
    assertFalse(host.service().getGlobalVariables().getMap().containsKey("global_count"));
  }

  /**
   * "count" is refused for lacking the prefix, and "global_" for having nothing after it. After
   * the error's OK the refused name is still in the dialog.
   */
  @Test
  public void namesMustStartWithGlobalAndGoOn() {
    AppHost host = AppHost.launchReady();
    host.tap("Global variables");
    typeName(host, "count");
    assertTrue(host.texts().contains("The name of a global variable must start with global_"));
    host.tap("OK");
    assertTrue(host.texts().toString(), host.texts().contains("count"));
    host.tap("Cancel");
    typeName(host, "global_");
    assertTrue(host.texts().contains("The name of a global variable needs at least one character after global_"));
  }
}
