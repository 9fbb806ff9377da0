/*
 * Drives the log screen end to end. Lines written through java.util.logging under the app's
 * package name show up in the log view. The first test then filters them, toggles autoscroll,
 * sends the log and clears it, checking each effect on the screen, on the outgoing intent and on
 * the service's message log. The second test checks that opening the log from a flow's menu shows
 * only lines that carry that flow's name in brackets.
 */
package ch.talnofen.pgam.androidautomagic.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {

  /**
   * Reads the whole text of the log view in whichever activity is on top, so it is only meaningful
   * while the log screen is showing.
   */
  private static String shown(AppHost host) {
    return ((TextView) host.top().findViewById(R.id.log_text_view)).getText().toString();
  }

  @Test
  public void showsFiltersClearsAndSendsTheLog() {
    AppHost host = AppHost.launchReady();
    Logger logger = Logger.getLogger("ch.talnofen.pgam.androidautomagic.Test");
    logger.info("first line");
    host.tap("Log");
    assertTrue(host.top() instanceof LogActivity);
    assertTrue(shown(host).contains("first line"));

    logger.info("second line");
    // The line is logged after the screen opened, so the test waits until it appears instead of
    // asserting at once.
    host.settleUntil(() -> shown(host).contains("second line"));

    host.tap("Filter");
    ((EditText) AppHost.findText(AppHost.topDialog().getWindow().getDecorView(), "")).setText("second");
    host.tap("OK");
    assertTrue(shown(host).contains("second line"));
    assertFalse(shown(host).contains("first line"));

    host.tap("Autoscroll off");
    assertFalse(((LogActivity) host.top()).autoScroll);
    host.tap("Autoscroll on");
    assertTrue(((LogActivity) host.top()).autoScroll);

    host.tap("Send log");
    host.tap("Yes");
    // The last intent sent outside the app is a chooser that wraps the mail intent, whose stream
    // extra carries two attachments, the second being the flows file.
    Intent chooser = host.outside.get(host.outside.size() - 1);
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, files.size());
    assertTrue(files.get(1).getPath().endsWith("flows.xml"));

    host.tap("Clear log");
    assertEquals("", shown(host));
    assertTrue(host.service().getMessageLog().isEmpty());
  }

  @Test
  public void aFlowsLogMenuShowsOnlyItsLines() {
    AppHost host = AppHost.launchReady();
    Logger logger = Logger.getLogger("ch.talnofen.pgam.androidautomagic.Test");
    logger.info("Flow [Gleeo: weekly backup] ran");
    logger.info("Flow [Other] ran");
    host.tap("Gleeo: weekly backup");
    host.tap("Log");
    // Only lines containing the flow's bracketed name pass, so the "[Other]" line is dropped.
    assertTrue(shown(host).contains("[Gleeo: weekly backup] ran"));
    assertFalse(shown(host).contains("[Other]"));
  }
}
