/*
 * Checks what the app shows when it starts. On a first run it shows the terms, the release notes
 * and the tutorial pages; after an upgrade it shows only the release notes. A crash is offered as
 * a report at the next start, and declining the terms stops everything. The pages helper walks a
 * dialog sequence by title and ends by checking that no dialog is left.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

  private static void pages(AppHost host, String... titles) {
    for (String title : titles) {
      assertTrue(title + " in " + host.texts(), host.texts().contains(title));
      // The last page offers Close instead of Next, so the same loop walks sequences of any
      // length.
      host.tap(host.texts().contains("Close") ? "Close" : "Next");
    }
    assertNull(AppHost.topDialog());
  }

  @Test
  public void firstRunShowsTheSplashScreenAndTheTutorialAlsoFromTheMenu() {
    AppHost host = AppHost.launch();
    host.tap("Accept");
    String intro = String.join("\n", host.texts());
    assertTrue(intro, intro.contains("Welcome to version 1.12.0."));
    assertTrue(intro.contains("Changes in this version"));
    assertTrue(intro.contains("- Home screen widget that toggles a global variable"));
    assertTrue(intro.contains("Actions Start recording audio and Start recording video"));
    host.tap("Next");
    // Variables appears twice because two pages share that title.
    pages(host, "Automation for Gleeo", "Flows", "Triggers", "Conditions", "Actions", "Variables", "Variables", "Examples");

    host.tap("Tutorial");
    pages(host, "Flows", "Triggers", "Conditions", "Actions", "Variables", "Variables");
  }

  @Test
  public void aNewVersionShowsOnlyItsReleaseNotes() throws Exception {
    AppHost host = new AppHost();
    // Accepting the terms beforehand and storing an older version in lssv.txt makes the launch
    // look like an upgrade, so only the release notes appear, followed by the flow list.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("tos_accepted", true).commit();
    try (FileOutputStream out = host.app.openFileOutput("lssv.txt", Context.MODE_PRIVATE)) {
      out.write("1.11.0".getBytes());
    }
    host = AppHost.launch();
    assertTrue(String.join("\n", host.texts()).contains("Changes in this version"));
    host.tap("Close");
    assertNull(AppHost.topDialog());
    assertTrue(host.texts().contains("4 flows"));
  }

  @Test
  public void theLastCrashIsOfferedAtTheNextStart() throws Exception {
    // Android's own handler, which ends the process after the app's handler has run.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
    // The app is started before the crash, so the exception thrown on a separate thread reaches
    // the handler it has in place; the next launch then offers the report.
    AppHost.launchReady();
    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crashing.start();
    crashing.join();

    AppHost host = AppHost.launch();
    assertTrue(host.texts().contains("Error report"));
    host.tap("OK");
    Intent mail = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
    // Once the report is sent, the stored crash file is removed so it is not offered again.
    assertFalse(host.app.getFileStreamPath("error.txt").exists());
    // Resets the process-wide handler so later tests in the same JVM are unaffected.
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  @Test
  public void decliningTheTermsStopsAndCloses() {
    AppHost host = AppHost.launch();
    host.tap("Decline");
    // Declining leaves no activity open, clears acceptance, marks the app as stopped by the user
    // and starts no service.
    assertNull(host.top());
    assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("tos_accepted", true));
    assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("stopped_by_user", false));
    assertEquals(null, org.robolectric.Shadows.shadowOf(host.app).peekNextStartedService());
  }
}
