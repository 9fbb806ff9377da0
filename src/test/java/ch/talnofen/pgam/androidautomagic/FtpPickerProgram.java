package ch.talnofen.pgam.androidautomagic;

import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The FTP picker tried by hand (README): serves the folder that the system property "ftp.folder"
 * names (default target/ftp, given a sample file when new) with a real FTP server on loopback at a
 * port chosen now, opens FTPFilePickerActivity on it as a caller does (user "user", password
 * "secret"), then takes the taps of the property "taps" as StartProgram does, writing the screen
 * under target/ftp-picker/ and printing its texts after each, and the path chosen at the end. Not a test: run it with
 * -Dtest=FtpPickerProgram.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FtpPickerProgram {

  @Test
  public void start() throws Exception {
    File home = new File(System.getProperty("ftp.folder", "target/ftp"));
    // mkdirs() is true only when it made the folder, so the sample file is written only into a new
    // folder. An existing folder is served as it is.
    if (home.mkdirs()) {
      FilePickerTest.write(new File(home, "docs/readme.txt"), "Served over FTP on loopback.\n");
    }
    FtpTestServer ftp = new FtpTestServer(home, "user", "secret");
    try {
      AppHost host = new AppHost();
      // The password is read from a static field, not from an extra, so it must be set before the
      // picker starts.
      FTPFilePickerActivity.password = "secret";
      host.startActivity(new Intent(host.app, FTPFilePickerActivity.class).putExtra("server", "127.0.0.1")
          .putExtra("port", ftp.port).putExtra("username", "user"), null, -1);
      FTPFilePickerActivity picker = host.top(FTPFilePickerActivity.class);
      File dir = new File("target/ftp-picker");
      int step = 0;
      // The leading "|" yields an empty first element, which stands for step 0, the start screen
      // before any tap. Empty taps after it are skipped.
      for (String tap : ("|" + System.getProperty("taps", "")).split("\\|")) {
        if (step == 0 || !tap.trim().isEmpty()) {
          if (step > 0) {
            host.tap(tap.trim());
          }
          // The server's answers come on the picker's own threads.
          host.settleUntil(() -> picker.isFinishing() || AppHost.topDialog() != null
              && !(AppHost.topDialog() instanceof ProgressDialog) || !picker.adapter.isEmpty());
          // Nothing on top means the picker finished, so the result is printed instead of a
          // screen.
          if (host.top() == null) {
            Intent result = org.robolectric.Shadows.shadowOf(picker).getResultIntent();
            System.out.println("== the picker closed, selectedFile: " + (result == null ? null : result.getStringExtra("selectedFile")));
            return;
          }
          // step counts up here, so only the first screen is named "start".
          StartProgram.show(host, dir, step, step++ == 0 ? "start" : tap.trim());
        }
      }
    } finally {
      // The server is stopped even when a tap fails, so its port and threads do not outlive the
      // run.
      ftp.server.stop();
    }
  }
}
