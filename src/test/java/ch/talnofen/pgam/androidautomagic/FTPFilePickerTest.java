/*
 * Exercises the FTP file picker end to end against a loopback FTP server that serves a temporary
 * folder, checking both the rows it shows and the files on disk. Before each test, serve builds
 * the same small tree and starts the server with fixed credentials, and stop shuts it down
 * afterwards. Tests open the picker through open, which passes server, port and user in the intent
 * and the password through a static field. Listings arrive asynchronously, so every step that
 * changes the folder is followed by listed, which settles the host until a check on the rows holds
 * or the picker closes.
 */
package ch.talnofen.pgam.androidautomagic;

import static ch.talnofen.pgam.androidautomagic.FilePickerTest.type;
import static ch.talnofen.pgam.androidautomagic.FilePickerTest.withoutDates;
import static ch.talnofen.pgam.androidautomagic.FilePickerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The FTP file picker against a real FTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FTPFilePickerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Root of the served tree; tests read it directly to confirm that picker actions reached the
   * server's disk.
   */
  private File home;
  private FtpTestServer ftp;
  private final AppHost host = new AppHost();

  @Before
  public void serve() throws Exception {
    home = folder.newFolder("home");
    write(new File(home, "docs/a.txt"), "aaa");
    write(new File(home, "docs/b.log"), "b");
    new File(home, "docs/empty").mkdirs();
    write(new File(home, "readme.txt"), "r");
    ftp = new FtpTestServer(home, "user", "secret");
  }

  @After
  public void stop() {
    // Stops the server started in serve so it does not outlive the test.
    ftp.server.stop();
  }

  /** Opens the picker as a caller does: the server in the intent, the password in the static field. */
  private FTPFilePickerActivity open(String password, Intent intent) {
    // Set before the activity starts, since the intent carries only server, port and user.
    FTPFilePickerActivity.password = password;
    host.startActivity(intent.setClass(host.app, FTPFilePickerActivity.class).putExtra("server", "127.0.0.1")
        .putExtra("port", ftp.port).putExtra("username", "user"), null, -1);
    FTPFilePickerActivity picker = host.top(FTPFilePickerActivity.class);
    // Waits for the first listing only: the always-true check lets any nonempty listing end the
    // wait, and a failed login ends it by finishing the picker.
    listed(picker, () -> true);
    return picker;
  }

  /** Settles until the picker is closed or shows a listing that passes the check. */
  private void listed(FTPFilePickerActivity picker, java.util.function.BooleanSupplier check) {
    // && binds tighter than ||, so a finishing picker ends the wait whatever the check says;
    // otherwise the adapter must have rows and the check must hold.
    host.settleUntil(() -> picker.isFinishing() || !picker.adapter.isEmpty() && check.getAsBoolean());
  }

  @Test
  public void browsesCreatesDeletesAndSelectsOnTheServer() {
    FTPFilePickerActivity picker = open("secret", new Intent().putExtra("regularFilePattern", ".*\\.txt"));
    assertEquals(List.of("ftp://user@127.0.0.1/", "/", "docs", "readme.txt", "1 bytes", "OK", "Cancel"),
        withoutDates(host.texts()));

    host.tap("docs");
    listed(picker, () -> host.texts().contains("a.txt"));
    // b.log is missing because the pattern admits only names ending in .txt; the root listing
    // above had no up row, while this folder has one.
    assertEquals(List.of("ftp://user@127.0.0.1/docs", "/docs", "..", "empty", "a.txt", "3 bytes", "OK", "Cancel"),
        withoutDates(host.texts()));

    host.tap("Create folder");
    type("new");
    host.tap("OK");
    listed(picker, () -> host.texts().contains("new"));
    assertTrue(new File(home, "docs/new").isDirectory());

    // The "long:" prefix makes the host long-press the row, which opens the row menu holding
    // Delete.
    host.tap("long:empty");
    host.tap("Delete");
    assertTrue(host.texts().contains("Delete the folder empty and everything in it?"));
    host.tap("OK");
    listed(picker, () -> !host.texts().contains("empty"));
    assertFalse(new File(home, "docs/empty").exists());

    host.tap("long:a.txt");
    host.tap("Delete");
    host.tap("OK");
    listed(picker, () -> !host.texts().contains("a.txt"));
    assertFalse(new File(home, "docs/a.txt").exists());

    host.tap("..");
    host.tap("readme.txt");
    host.tap("OK");
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals("/readme.txt", shadowOf(picker).getResultIntent().getStringExtra("selectedFile"));
  }

  @Test
  public void failedLoginShowsItsMessageAndCloses() {
    FTPFilePickerActivity picker = open("wrong", new Intent());
    assertTrue(picker.isFinishing());
    assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cachedListingsNeedNoServerAndAFailedListingShowsItsMessage() {
    // A selected file opens the picker in that file's folder; with showFoldersOnly only folder
    // rows follow the header, so a.txt is not listed.
    FTPFilePickerActivity picker = open("secret", new Intent().putExtra("selectedFile", "/docs/a.txt").putExtra("showFoldersOnly", true));
    assertEquals("/docs/a.txt", host.texts().get(1));
    assertEquals(List.of("..", "empty"), withoutDates(host.texts()).subList(2, 4));
    host.tap("..");
    listed(picker, () -> host.texts().contains("docs"));
    assertFalse(host.texts().contains("readme.txt"));

    // With the server down, docs and the root still list from the cache filled by the earlier
    // visits; empty was never listed, so opening it needs the server and the picker closes with
    // its message.
    ftp.server.stop();
    host.tap("docs");
    assertTrue(host.texts().contains("empty"));
    host.tap("..");
    host.tap("docs");
    host.tap("empty");
    host.settleUntil(picker::isFinishing);
    assertEquals("Could not access the folder on the FTP server.", ShadowToast.getTextOfLatestToast());
  }
}
