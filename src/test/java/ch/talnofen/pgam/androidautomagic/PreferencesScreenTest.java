/*
 * Drives the settings screen of the launched app, changing each setting through taps, and then
 * checks each place where a changed value shows up. Those places are the service's message log and
 * log file, its foreground state and emergency stop count, the log screen's text size, the share
 * screen's attach checkbox, the action editor's Back behaviour and the boot broadcast.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.VibrateAction;
import ch.talnofen.pgam.androidautomagic.logging.LogActivity;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.FlowStoreTest;

import java.util.Map;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

  @Test
  public void eachSettingTakesEffectWhereItIsRead() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionManagerService service = host.service();
    host.tap("Settings");
    assertTrue(host.top() instanceof PreferencesActivity);

    host.tap("Debug log");
    host.tap("Write log to SD card");
    host.tap("Foreground service");
    host.tap("Start after booting");
    host.tap("Emergency stop");
    ((EditText) AppHost.findText(AppHost.topDialog().getWindow().getDecorView(), "60")).setText("5");
    host.tap("OK");
    host.tap("Font size");
    host.tap("20");
    host.tap("Back button");
    host.tap("Save the changes");
    // The user scrolls down to the last setting.
    android.widget.ListView list = ((PreferencesActivity) host.top()).getListView();
    // Selecting the last row scrolls the list so that the tap below can reach "Attach to mail".
    list.setSelection(list.getCount() - 1);
    host.tap("Attach to mail");
    host.back();

    // A fine-level record under the app's logger name reaches the message log once Debug log is
    // on. The log file is polled until it holds the same text, because its write need not be done
    // when the call returns.
    Logger.getLogger("ch.talnofen.pgam.androidautomagic.Test").fine("a detail");
    assertTrue(String.join("", service.getMessageLog()).contains("a detail"));
    host.settleUntil(() -> FlowStoreTest.read("log.txt").contains("a detail"));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals(5, service.getEmergencyStopCount());

    host.tap("Log");
    assertEquals(20f, ((TextView) host.top().findViewById(R.id.log_text_view)).getTextSize(), 0.01f);
    host.back();

    // After the attach setting was toggled, the share screen opened with text "x" must show its
    // attach checkbox unchecked.
    host.startActivity(new Intent(Intent.ACTION_SEND).setClass(host.app, ReceiveDataActivity.class)
        .putExtra(Intent.EXTRA_TEXT, "x"), null, -1);
    assertFalse(((CheckBox) host.top().findViewById(R.id.attach_to_mail_check_box)).isChecked());
    host.back();

    // A sample vibrate action: its editor opens without the time recorder's upgrade dialog.
    String action = null;
    // If several vibrate actions exist, the last one met in the map is used. The name stays null
    // if there is none.
    for (Map.Entry<String, Action> entry : service.getActions().entrySet()) {
      if (entry.getValue() instanceof VibrateAction) {
        action = entry.getKey();
      }
    }
    // With Back set to save the changes, a single Back must leave the editor with no dialog on
    // top.
    host.startActivity(new Intent(host.app, ActionActivity.class).putExtra("action.name", action), null, -1);
    host.back();
    assertNull(AppHost.topDialog());
    assertFalse(host.top() instanceof ActionActivity);

    // With the boot setting toggled, a boot broadcast after the service has stopped must not start
    // it again.
    host.stopService();
    host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(host.app).peekNextStartedService());
  }
}
