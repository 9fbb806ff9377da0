/*
 * Tests the local file picker inside Robolectric's simulated external storage, as the share screen
 * opens it to choose a folder and as the recording actions open it with a selected file and a name
 * pattern. It also holds helpers shared with the FTP picker tests: write creates a file together
 * with its parent folders, type fills the edit field of the dialog on top, and withoutDates drops
 * the row timestamps so a whole listing can be compared as a fixed list.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The local file picker, as the share screen and the recording actions open it. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

  /**
   * Creates missing parent folders first, so a test can name a nested path in one call; returning
   * the file allows chaining.
   */
  static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file)) {
      out.write(text);
    }
    return file;
  }

  @Test
  public void shareScreenPicksAFolderFromFoldersOnly() throws IOException {
    File storage = Environment.getExternalStorageDirectory();
    write(new File(storage, "Music/a.mp3"), "mp3");
    write(new File(storage, "top.txt"), "top");
    new File(storage, "Docs").mkdirs();
    AppHost host = new AppHost();
    host.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"), null, -1);
    Activity share = host.top();
    assertTrue(share instanceof ReceiveDataActivity);

    // The "..." button on the share screen opens the picker at external storage; folders follow
    // the up row in name order, and the plain file top.txt stays hidden.
    host.tap("...");
    assertTrue(host.top() instanceof FilePickerActivity);
    List<String> texts = host.texts();
    assertEquals(storage.getPath(), texts.get(0));
    assertTrue(texts.toString(), texts.indexOf("..") < texts.indexOf("Docs") && texts.indexOf("Docs") < texts.indexOf("Music"));
    assertFalse(texts.contains("top.txt"));

    host.tap("Music");
    assertFalse(host.texts().contains("a.mp3"));
    // OK hands the folder back, and the share screen writes its path into the directory field.
    host.tap("OK");
    assertEquals(new File(storage, "Music").getPath(),
        ((EditText) share.findViewById(R.id.directory_edit_text)).getText().toString());
  }

  /** Types into the edit field of the dialog on top. */
  static void type(String text) {
    // Looks up the edit field in the view tree of the top dialog through findText and replaces its
    // contents.
    AppHost.findText(AppHost.topDialog().getWindow().getDecorView(), "").setText(text);
  }

  @Test
  public void recordingActionIntentBrowsesCreatesDeletesOpensAndSelects() throws IOException {
    File rec = new File(Environment.getExternalStorageDirectory(), "Rec");
    write(new File(rec, "one.3gp"), "1");
    write(new File(rec, "three.3gp"), "333");
    write(new File(rec, "two.mp4"), "2");
    write(new File(rec, "Old/x/deep.3gp"), "deep");
    AppHost host = new AppHost();
    host.startActivity(new Intent(host.app, FilePickerActivity.class).putExtra("selectedFile", rec + "/one.3gp")
        .putExtra("regularFilePattern", ".*\\.3gp"), null, -1);
    FilePickerActivity picker = host.top(FilePickerActivity.class);
    // The header shows the folder and then the selected path; two.mp4 fails the .3gp pattern, and
    // Old is listed although its only file lies deeper; each file row is followed by its size.
    assertEquals(List.of(rec.getPath(), rec + "/one.3gp", "..", "Old", "one.3gp", "1 bytes", "three.3gp", "3 bytes", "OK", "Cancel"),
        withoutDates(host.texts()));

    host.tap("Old");
    // Inside Old with no file selected, the second header line repeats the folder itself.
    assertEquals(List.of(rec + "/Old", rec + "/Old", "..", "x", "OK", "Cancel"), withoutDates(host.texts()));
    host.tap("..");
    host.tap("Create folder");
    type("New");
    host.tap("OK");
    assertTrue(new File(rec, "New").isDirectory());
    assertTrue(host.texts().contains("New"));

    host.tap("long:one.3gp");
    host.tap("Delete");
    assertTrue(host.texts().contains("Delete the file one.3gp?"));
    host.tap("OK");
    assertFalse(new File(rec, "one.3gp").exists());
    assertFalse(host.texts().contains("one.3gp"));

    host.tap("long:Old");
    host.tap("Delete");
    host.tap("OK");
    // Deleting a folder runs in the background behind a progress dialog, so the test settles until
    // the row is gone and then checks that the dialog was dismissed.
    assertEquals("Please wait…", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    host.settleUntil(() -> !host.texts().contains("Old"));
    assertFalse(new File(rec, "Old").exists());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    host.tap("long:three.3gp");
    // Open sends a view intent outside the app, wrapped under EXTRA_INTENT, with the MIME type
    // taken from the .3gp extension.
    host.tap("Open");
    Intent view = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("video/3gpp", view.getType());
    assertEquals(new File(rec, "three.3gp").getPath(), view.getData().getPath());

    host.tap("three.3gp");
    host.tap("OK");
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals(rec + "/three.3gp", shadowOf(picker).getResultIntent().getStringExtra("selectedFile"));
  }

  /** The texts shown, less the dates of the rows. */
  static List<String> withoutDates(List<String> texts) {
    List<String> out = new java.util.ArrayList<>(texts);
    // Any text holding a time such as 9:05 or 14:30 counts as a date and is dropped; names and "n
    // bytes" rows have no colon and stay.
    out.removeIf(text -> text.matches(".*\\d{1,2}:\\d\\d.*"));
    return out;
  }

  @Test
  public void theRootHasNoUpRowAndAFailedCreateShowsItsMessageAndAsksAgain() throws IOException {
    AppHost host = new AppHost();
    // Started at the file system root, the picker has no parent to go up to.
    host.startActivity(new Intent(host.app, FilePickerActivity.class).putExtra("selectedFile", "/"), null, -1);
    assertFalse(host.texts().contains(".."));

    File storage = Environment.getExternalStorageDirectory();
    // A plain file already holds the name Taken, so creating a folder of that name fails; the
    // toast carries the exception message and the Create folder dialog is shown again.
    write(new File(storage, "Taken"), "a file");
    host.startActivity(new Intent(host.app, FilePickerActivity.class).putExtra("selectedFile", storage.getPath()), null, -1);
    host.tap("Create folder");
    type("Taken");
    host.tap("OK");
    assertEquals("Could not create the folder: Could not create directory '" + storage + "/Taken'",
        org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertTrue(host.texts().contains("Create folder"));
  }
}
