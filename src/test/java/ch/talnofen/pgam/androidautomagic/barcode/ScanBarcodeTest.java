/*
 * Runs the barcode scanner on Robolectric's shadow camera with synthetic preview frames.
 * startScanner registers a back camera, launches ScanBarcodeActivity and fires surfaceCreated on
 * the fake holder so the camera opens, then takes the Camera from the camera manager by
 * reflection. The tests push NV21 frames holding a QR code drawn by ZXing through the preview
 * callback. They wait for the activity to leave the top and for every DecodeThread to end, then
 * check the result intent, the points drawn on the view, the camera release on back, and how
 * CroppedGreyscaleSource crops and mirrors.
 */
package ch.talnofen.pgam.androidautomagic.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The barcode scanner, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeTest {

  /** A 640x480 NV21 preview frame: white, with a QR code of text whose top left corner is at x, y. */
  static byte[] frame(String text, int x, int y) throws Exception {
    return frame(text, x, y, false);
  }

  /**
   * NV21 layout: 640 x 480 luminance bytes, then half as many chroma bytes, 460800 in all.
   * Luminance starts white and chroma starts at 128, the neutral value.
   */
  static byte[] frame(String text, int x, int y, boolean mirrored) throws Exception {
    byte[] data = new byte[640 * 480 * 3 / 2];
    Arrays.fill(data, (byte) 255);
    Arrays.fill(data, 640 * 480, data.length, (byte) 128);
    if (text != null) {
      // The 160 x 160 matrix includes ZXing's quiet zone. Only luminance is written, so x + 160
      // must stay within 640 and y + 160 within 480.
      BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
      for (int row = 0; row < 160; row++) {
        for (int col = 0; col < 160; col++) {
          // Mirroring reads the matrix from the right edge, column 159 first; dark modules become
          // 0 and light ones 255.
          data[(y + row) * 640 + x + col] = code.get(mirrored ? 159 - col : col, row) ? 0 : (byte) 255;
        }
      }
    }
    return data;
  }

  /**
   * Finds each live DecodeThread in the VM through Thread.getAllStackTraces; the tests poll this
   * until the decoder has stopped.
   */
  static List<Thread> decodeThreads() {
    List<Thread> threads = new ArrayList<>();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof DecodeThread && thread.isAlive()) {
        threads.add(thread);
      }
    }
    return threads;
  }

  AppHost host;

  /** The scanner started by its intent, its preview surface created as Android does, and its camera. */
  ScanBarcodeActivity scanner;
  Camera camera;

  void startScanner() {
    host = AppHost.launchReady();
    // Registers back-facing camera 0 in the shadow, so the scanner finds a camera to open.
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
    host.startActivity(new Intent(host.app, ScanBarcodeActivity.class), null, -1);
    host.settle();
    scanner = host.top(ScanBarcodeActivity.class);
    // Robolectric doesn't create the surface itself, so each registered callback gets
    // surfaceCreated by hand; the list is copied in case a callback changes it during the loop.
    ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view))).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
      callback.surfaceCreated(holder);
    }
    // Read by reflection from the camera manager's private "camera" field.
    camera = ReflectionHelpers.getField(scanner.getCameraManager(), "camera");
  }

  @Test
  public void previewFrameWithAQrCodeReturnsItsTextAndDrawsItsPoints() throws Exception {
    startScanner();
    // a code cut by the framing rectangle is not read, the next frame's code inside it is
    shadowOf(camera).invokePreviewCallback(frame("outside", 0, 0));
    // The 160-pixel code at 240, 160 sits in the middle of the 640 x 480 frame, covering 240..400
    // by 160..320.
    shadowOf(camera).invokePreviewCallback(frame("hello barcode", 240, 160));
    // The scanner leaves the top once it finishes with a result; waiting for the decode thread as
    // well keeps the thread from outliving the test.
    host.settleUntil(() -> host.top() != scanner && decodeThreads().isEmpty());

    ShadowActivity result = shadowOf(scanner);
    assertEquals(Activity.RESULT_OK, result.getResultCode());
    assertEquals("hello barcode", result.getResultIntent().getStringExtra("text"));
    assertEquals("QR_CODE", result.getResultIntent().getStringExtra("format"));

    BarcodeCameraView view = scanner.getCameraView();
    Rect frame = scanner.getCameraManager().getFramingRect();
    Rect inPreview = scanner.getCameraManager().getFramingRectInPreview();
    List<String> points = new ArrayList<>();
    // A canvas that records each circle the view draws instead of painting it.
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
      // Maps view coordinates back to frame pixels: the offset inside the framing rectangle is
      // scaled by the ratio of the preview rectangle's size to the framing rectangle's.
      @Override
      public void drawCircle(float x, float y, float radius, Paint paint) {
        // back in the preview frame's pixels, the point lies on the code
        int px = inPreview.left + Math.round((x - frame.left) * inPreview.width() / frame.width());
        int py = inPreview.top + Math.round((y - frame.top) * inPreview.height() / frame.height());
        // Each entry is the paint colour in hex, plus whether the mapped point lies in the code's
        // square of 240..400 by 160..320.
        points.add(Integer.toHexString(paint.getColor()) + (new Rect(240, 160, 400, 320).contains(px, py) ? " on code" : " off"));
      }
    });
    // At least three points were drawn, and all of them share one colour and lie on the code.
    assertTrue(points.toString(), points.size() >= 3 && new HashSet<>(points).equals(Collections.singleton("ffffff00 on code")));
  }

  @Test
  public void backStopsTheDecodeThreadAndReleasesTheCameraWithNoResult() {
    startScanner();
    // Exactly one decode thread runs while scanning.
    assertEquals(1, decodeThreads().size());
    host.back();
    host.settleUntil(() -> decodeThreads().isEmpty());
    assertTrue(shadowOf(camera).isReleased());
    // Back gives a cancelled result with no data intent.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    assertNull(shadowOf(scanner).getResultIntent());
  }

  @Test
  public void croppedSourceHoldsOnlyItsPartOfTheFrameMirroredWhenAsked() throws Exception {
    // The code covers 300..460 by 200..360, inside the crop of 280..480 by 180..380.
    byte[] data = frame("cropped", 300, 200);
    // The arguments are the data, the frame's width and height, the crop's left, top, width and
    // height, and whether to mirror.
    CroppedGreyscaleSource source = new CroppedGreyscaleSource(data, 640, 480, 280, 180, 200, 200, false);
    assertEquals("cropped", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    byte[] matrix = source.getMatrix();
    for (int y : new int[] {0, 25, 199}) {
      // Crop row y is frame row 180 + y from column 280 on; for y = 25 it starts at 205 * 640 +
      // 280 = 131480.
      byte[] row = Arrays.copyOfRange(data, (180 + y) * 640 + 280, (180 + y) * 640 + 480);
      // getRow accepts a buffer larger than the crop width; only its first 200 bytes are compared.
      assertArrayEquals(row, Arrays.copyOf(source.getRow(y, new byte[300]), 200));
      // getMatrix packs the rows back to back, 200 bytes each.
      assertArrayEquals(row, Arrays.copyOfRange(matrix, y * 200, y * 200 + 200));
    }
    // A full-width crop is one contiguous slice: frame rows 180 to 379.
    assertArrayEquals(Arrays.copyOfRange(data, 180 * 640, 380 * 640), new CroppedGreyscaleSource(data, 640, 480, 0, 180, 640, 200, false).getMatrix());

    // The code is drawn mirrored and the source mirrors it back, so ZXing reads it as written.
    CroppedGreyscaleSource mirrored = new CroppedGreyscaleSource(frame("mirrored", 300, 200, true), 640, 480, 280, 180, 200, 200, true);
    assertEquals("mirrored", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(mirrored))).getText());

    try {
      // Left 500 plus width 200 reaches 700, past the edge of the 640-pixel frame.
      new CroppedGreyscaleSource(data, 640, 480, 500, 0, 200, 200, false);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // Rows run from 0 to 199, so row 200 is out of range.
      source.getRow(200, null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
