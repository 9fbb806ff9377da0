package ch.talnofen.pgam.androidautomagic;

import example.vendor.CatalogServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): launches the app as the phone's launcher does, under Robolectric
 * as its Android host, takes the steps given in the system property "taps", separated by '|'
 * (texts of buttons, rows or menu items to tap, or "type:", "touch:", "drag:" or "back", see step),
 * and after the start and each step writes what is on screen as PNGs under target/start/ and
 * prints the texts shown. Not a test: run it with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

  @Test
  public void start() throws Exception {
    File dir = new File("target/start");
    // Installs time recorder version 27.
    AppHost.installTimeRecorder(27);
    // The catalog screen shows the stand-in catalog server (stubs/), serving the folder -Dcatalog.
    System.setProperty("catalog.url", CatalogServer.start(new File(System.getProperty("catalog", "target/catalog")))
        .getCatalogUrl("en"));
    AppHost host = AppHost.launch();
    show(host, dir, 0, "start");
    int step = 1;
    // split() takes a regex, so the pipe is escaped. With no property the single empty entry is
    // skipped, and only the start is shown.
    for (String tap : System.getProperty("taps", "").split("\\|")) {
      if (!tap.trim().isEmpty()) {
        step(host, tap.trim());
        show(host, dir, step++, tap.trim());
      }
    }
  }

  /**
   * One step of the user's: "type:TEXT", "touch:X,Y", "drag:X1,Y1,X2,Y2", "back" (the phone's Back
   * key), else a text to tap.
   */
  static void step(AppHost host, String step) {
    if (step.startsWith("type:")) {
      // The text after "type:" is typed.
      host.type(step.substring(5));
    } else if (step.startsWith("touch:") || step.startsWith("drag:")) {
      // The numbers after the colon: touch needs two and drag four, and fewer throw
      // ArrayIndexOutOfBoundsException.
      String[] n = step.substring(step.indexOf(':') + 1).split(",");
      float[] p = new float[n.length];
      for (int i = 0; i < n.length; i++) {
        p[i] = Float.parseFloat(n[i].trim());
      }
      if (step.startsWith("touch:")) {
        host.touchTop(p[0], p[1]);
      } else {
        // down at the first point, through four between, up at the last
        float[] xy = new float[12];
        for (int i = 0; i < 12; i++) {
          // Even i gives x and odd i gives y, at fraction (i / 2) / 5 of the way. For
          // drag:0,0,100,50 this yields (0,0), (20,10), …, (100,50).
          xy[i] = p[i % 2] + (p[i % 2 + 2] - p[i % 2]) * (i / 2) / 5;
        }
        host.touchTop(xy);
      }
    } else if (step.equals("back")) {
      host.back();
    } else {
      host.tap(step);
    }
  }

  static void show(AppHost host, File dir, int step, String what) throws Exception {
    System.out.println("== " + step + ": " + what + " -> " + host.top().getClass().getSimpleName()
                       + (AppHost.topDialog() != null ? " with a dialog" : ""));
    // The two-digit step number keeps the PNG names in step order.
    for (File file : host.screenshot(dir, String.format("%02d", step))) {
      System.out.println("   [" + file.getPath() + "]");
    }
    for (String text : host.texts()) {
      System.out.println("   " + text.replace("\n", "\n   "));
    }
    for (android.content.Intent intent : host.outside) {
      System.out.println("   (sent outside the app: " + intent + ")");
    }
    // Cleared so each step prints only the intents that step sent outside the app.
    host.outside.clear();
  }
}
