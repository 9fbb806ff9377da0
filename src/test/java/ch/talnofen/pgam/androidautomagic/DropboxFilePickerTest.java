/*
 * Drives the Dropbox picker through AppHost and checks sign-in, the stored key and secret,
 * listings, creating and deleting folders and files, the selection result and the error toasts.
 * Each test writes files under the account folder and opens the picker with open, which starts it
 * with no caller and waits for a first listing. It then taps rows by their text and waits with
 * listed, because a listing can take several settle rounds to show.
 */
package ch.talnofen.pgam.androidautomagic;

import static ch.talnofen.pgam.androidautomagic.FilePickerTest.type;
import static ch.talnofen.pgam.androidautomagic.FilePickerTest.withoutDates;
import static ch.talnofen.pgam.androidautomagic.FilePickerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Dropbox file picker against the Dropbox stand-in (stubs/): the account is a local folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxFilePickerTest {

  private final AppHost host = new AppHost();
  /**
   * Files written here are what the picker lists, and paths are relative to it, so
   * account/notes.txt comes back as "/notes.txt".
   */
  private final File account = new File(Environment.getExternalStorageDirectory(), "Dropbox");
  /**
   * The tests read "key" and "secret" here to tell whether a sign-in ran; a sign-in stores new
   * values.
   */
  private final SharedPreferences tokens = host.app.getSharedPreferences("Dropbox", 0);

  /**
   * With caller null and request code -1 no result goes anywhere. A check of true waits only until
   * the picker lists something or finishes, as it does for a missing folder.
   */
  private DropboxFilePickerActivity open(Intent intent) {
    host.startActivity(intent.setClass(host.app, DropboxFilePickerActivity.class), null, -1);
    DropboxFilePickerActivity picker = host.top(DropboxFilePickerActivity.class);
    listed(picker, () -> true);
    return picker;
  }

  /** Settles until the picker is closed or shows a listing that passes the check. */
  private void listed(DropboxFilePickerActivity picker, java.util.function.BooleanSupplier check) {
    // && binds tighter than ||, so a finishing picker ends the wait whatever the check says;
    // settleUntil fails after 60 s.
    host.settleUntil(() -> picker.isFinishing() || !picker.adapter.isEmpty() && check.getAsBoolean());
  }

  @Test
  public void signsInThenBrowsesCreatesDeletesAndSelects() throws IOException {
    write(new File(account, "Photos/p.jpg"), "jpeg");
    write(new File(account, "Photos/Old/x/y.txt"), "y");
    write(new File(account, "notes.txt"), "notes");
    DropboxFilePickerActivity picker = open(new Intent());
    assertEquals("Dropbox authentication successful", ShadowToast.getTextOfLatestToast());
    assertNotNull(tokens.getString("key", null));
    assertNotNull(tokens.getString("secret", null));
    // withoutDates drops the date texts, leaving the title, the path, the rows and the buttons;
    // "notes" is 5 bytes, and a folder row shows no size.
    assertEquals(List.of("Dropbox: /", "/", "Photos", "notes.txt", "5 bytes", "OK", "Cancel"), withoutDates(host.texts()));

    host.tap("Photos");
    listed(picker, () -> host.texts().contains("p.jpg"));
    // Below the root a ".." row leads up; "jpeg" makes p.jpg 4 bytes.
    assertEquals(List.of("Dropbox: /Photos", "/Photos", "..", "Old", "p.jpg", "4 bytes", "OK", "Cancel"),
        withoutDates(host.texts()));
    host.tap("Create folder");
    type("New");
    host.tap("OK");
    listed(picker, () -> host.texts().contains("New"));
    assertTrue(new File(account, "Photos/New").isDirectory());

    // "long:" makes AppHost long-press the row; Delete and OK then remove Old together with its
    // nested x/y.txt.
    host.tap("long:Old");
    host.tap("Delete");
    host.tap("OK");
    listed(picker, () -> !host.texts().contains("Old"));
    assertFalse(new File(account, "Photos/Old").exists());
    host.tap("long:p.jpg");
    host.tap("Delete");
    assertTrue(host.texts().contains("Delete the file p.jpg?"));
    host.tap("OK");
    listed(picker, () -> !host.texts().contains("p.jpg"));
    assertFalse(new File(account, "Photos/p.jpg").exists());

    // ".." returns to the root; choosing notes.txt and OK sets RESULT_OK and the "selectedFile"
    // extra.
    host.tap("..");
    host.tap("notes.txt");
    host.tap("OK");
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals("/notes.txt", shadowOf(picker).getResultIntent().getStringExtra("selectedFile"));
  }

  @Test
  public void storedTokensAreKeptAndMissingOnesAskForSignInAgain() throws IOException {
    write(new File(account, "notes.txt"), "notes");
    // commit writes synchronously, so the picker finds both tokens when it starts and skips
    // sign-in.
    tokens.edit().putString("key", "k").putString("secret", "s").commit();
    open(new Intent());
    assertNotEquals("Dropbox authentication successful", ShadowToast.getTextOfLatestToast());
    assertEquals("k", tokens.getString("key", null));

    host.back();
    // Removing only the secret is enough to sign in again, which replaces the key "k".
    tokens.edit().remove("secret").commit();
    open(new Intent());
    assertEquals("Dropbox authentication successful", ShadowToast.getTextOfLatestToast());
    assertNotEquals("k", tokens.getString("key", null));
    assertNotNull(tokens.getString("secret", null));
  }

  @Test
  public void aMissingFolderAndAnExistingNameShowTheirMessages() throws IOException {
    tokens.edit().putString("key", "k").putString("secret", "s").commit();
    new File(account, "Photos").mkdirs();
    // The folder of the given file does not exist, so the picker closes with a toast instead of
    // listing.
    DropboxFilePickerActivity picker = open(new Intent().putExtra("selectedFile", "/Nope/a.txt"));
    assertTrue(picker.isFinishing());
    assertEquals("The remote folder could not be accessed", ShadowToast.getTextOfLatestToast());

    // Lets AppHost take the closed picker off its stack before the next one opens.
    host.settle();
    picker = open(new Intent());
    host.tap("Create folder");
    type("Photos");
    host.tap("OK");
    // The root already lists Photos, so the wait is for the progress dialog to go, which marks the
    // end of the failed creation.
    listed(picker, () -> !(AppHost.topDialog() instanceof android.app.ProgressDialog));
    assertEquals("Could not create the folder: A file or folder already exists at path '/Photos'",
        ShadowToast.getTextOfLatestToast());
    assertTrue(host.texts().contains("Create folder"));
  }
}
