package ch.talnofen.pgam.androidautomagic;

import example.vendor.CatalogServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): launches the app as the phone's launcher does, under Robolectric
 * as its Android host, takes the taps given in the system property "taps" (texts of buttons, rows
 * or menu items, separated by '|'), and after the start and each tap writes what is on screen as
 * PNGs under target/start/ and prints the texts shown. Not a test: run it with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

  @Test
  public void start() throws Exception {
    File dir = new File("target/start");
    AppHost.installTimeRecorder(27);
    // The catalog screen shows the stand-in catalog server (stubs/), serving the folder -Dcatalog.
    System.setProperty("catalog.url", CatalogServer.start(new File(System.getProperty("catalog", "target/catalog")))
        .getCatalogUrl("en"));
    AppHost host = AppHost.launch();
    show(host, dir, 0, "start");
    int step = 1;
    for (String tap : System.getProperty("taps", "").split("\\|")) {
      if (!tap.trim().isEmpty()) {
        host.tap(tap.trim());
        show(host, dir, step++, tap.trim());
      }
    }
  }

  static void show(AppHost host, File dir, int step, String what) throws Exception {
    System.out.println("== " + step + ": " + what + " -> " + host.top().getClass().getSimpleName()
                       + (AppHost.topDialog() != null ? " with a dialog" : ""));
    for (File file : host.screenshot(dir, String.format("%02d", step))) {
      System.out.println("   [" + file.getPath() + "]");
    }
    for (String text : host.texts()) {
      System.out.println("   " + text.replace("\n", "\n   "));
    }
    for (android.content.Intent intent : host.outside) {
      System.out.println("   (sent outside the app: " + intent + ")");
    }
    host.outside.clear();
  }
}
