/*
 * Builds accessibility node trees by hand, gives one to the app's accessibility service as its
 * active window, and opens the inspector screen over it. Tests read the overlay's outlines by
 * capturing its drawRect calls. They touch the overlay to get the snippet list for the node under
 * the finger, and the chosen snippets are appended to the clipboard. The service controller
 * created by inspect is destroyed after each test.
 */
package ch.talnofen.pgam.androidautomagic.accessibility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import ch.talnofen.pgam.androidautomagic.AccessibilityService;
import ch.talnofen.pgam.androidautomagic.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The accessibility inspector over the active window that the app's accessibility service sees. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityInfoTest {

  /**
   * Nodes start visible to the user. A non-null parent gets the node added as its child; null
   * makes a root.
   */
  static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String text, int left, int top, int right, int bottom) {
    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
    node.setBoundsInScreen(new Rect(left, top, right, bottom));
    node.setText(text);
    node.setVisibleToUser(true);
    if (parent != null) {
      shadowOf(parent).addChild(node);
    }
    return node;
  }

  AppHost host;
  ServiceController<AccessibilityService> service;

  /** The user turns the service off again, as Android then destroys it. */
  @After
  public void turnServiceOff() {
    // Destroys the controller that inspect created; each test calls inspect before this runs.
    service.destroy();
  }

  /** The app's accessibility service as Android runs it, with root as its active window; the inspector opened over it. */
  AccessibilityInfoActivity inspect(AccessibilityNodeInfo root) {
    host = AppHost.launchReady();
    service = Robolectric.buildService(AccessibilityService.class).create();
    shadowOf(service.get()).setRootInActiveWindow(root);
    host.startActivity(new Intent(host.app, AccessibilityInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
    host.settle();
    host.tap("Close");
    return host.top(AccessibilityInfoActivity.class);
  }

  @Test
  public void tappedNodeOffersItsSnippetsAndTheChosenOnesAreAppendedToTheClipboard() {
    AccessibilityNodeInfo root = node(null, null, 0, 0, 320, 470);
    root.setPackageName("com.example.mail");
    AccessibilityNodeInfo send = node(root, "Send", 20, 100, 140, 150);
    send.setClickable(true);
    send.setFocused(true);
    AccessibilityNodeInfo box = node(root, "Signature", 20, 200, 300, 250);
    box.setCheckable(true);
    OverlayView overlay = inspect(root).overlay;
    List<String> outlines = new ArrayList<>();
    // A Canvas subclass records each drawRect as colour hex and bounds instead of painting. The
    // root and the checkbox come out grey, and the focused Send button comes out green and last.
    overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawRect(Rect r, Paint paint) {
        outlines.add(Integer.toHexString(paint.getColor()) + " " + r.toShortString());
      }
    });
    assertEquals(Arrays.asList("ff888888 [0,0][320,470]", "ff888888 [20,200][300,250]", "ff00ff00 [20,100][140,150]"), outlines);

    // A touch inside Send offers a click by its text and a click at the touch point.
    host.touch(overlay, 80, 125);
    assertEquals(Arrays.asList("Append to the clipboard", "click(\"Send\");", "click(80, 125);"), dialogTexts());
    host.tap("click(\"Send\");");
    host.touch(overlay, 100, 225);
    // The checkbox offers uncheck at its centre: (20+300)/2=160 and (200+250)/2=225. The clipboard
    // holds the picks with a sleep(1000); line between them.
    host.tap("uncheck(160, 225);");
    ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("click(\"Send\");\nsleep(1000);\nuncheck(160, 225);", clipboard.getText().toString());
  }

  List<String> dialogTexts() {
    List<String> texts = host.texts();
    // Keeps the texts from the dialog title to the end, which drops the screen texts behind the
    // dialog.
    return texts.subList(texts.indexOf("Append to the clipboard"), texts.size());
  }

  @Test
  public void snippetsAreThoseOfTheSmallestVisibleNodeUnderTheFingerWithWhatItsAncestorsAllow() {
    AccessibilityNodeInfo root = node(null, null, 0, 0, 320, 470);
    root.setScrollable(true);
    AccessibilityNodeInfo row = node(root, null, 10, 10, 310, 110);
    row.setContentDescription("Say \"hello\" to everyone in the whole world");
    row.setLongClickable(true);
    node(row, "hidden", 50, 50, 60, 60).setVisibleToUser(false);
    OverlayView overlay = inspect(root).overlay;

    // The hidden child at 55,55 is skipped, leaving the row as the node hit. It is long clickable,
    // and its scrollable ancestor adds scroll snippets. Its description is cut to 30 characters
    // plus *, with quotes escaped. Point snippets use the row's centre: (10+310)/2=160 and
    // (10+110)/2=60.
    host.touch(overlay, 55, 55);
    assertEquals(Arrays.asList("Append to the clipboard", "longclick(\"Say \\\"hello\\\" to everyone in the*\");", "longclick(160, 60);",
        "scrollBackward(\"Say \\\"hello\\\" to everyone in the*\");", "scrollBackward(160, 60);",
        "scrollForward(\"Say \\\"hello\\\" to everyone in the*\");", "scrollForward(160, 60);"), dialogTexts());
    host.back();
    // Outside the row only the root is hit. It has no text, so only point snippets at its centre
    // remain: 320/2=160 and 470/2=235.
    host.touch(overlay, 200, 300);
    assertEquals(Arrays.asList("Append to the clipboard", "scrollBackward(160, 235);", "scrollForward(160, 235);"), dialogTexts());
  }
}
