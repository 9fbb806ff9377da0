package ch.talnofen.pgam.androidautomagic.barcode;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import ch.talnofen.pgam.androidautomagic.util.CameraUtils;

import java.io.IOException;

/**
 * Opens the back camera, runs its preview on a surface and hands single preview frames and
 * auto-focus results to handlers. The framing rectangle is the part of the view, and of each
 * frame, that is decoded.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
	/** Pause between two auto-focus passes. */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final Activity activity;
	private Camera camera;
	private Camera.Size previewSize;
	private boolean previewing;
	private int viewWidth;
	private int viewHeight;

	public CameraManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the camera and shows its preview on holder, whose view is viewWidth by viewHeight
	 * pixels.
	 */
	public void openDriver(SurfaceHolder holder, int viewWidth, int viewHeight) throws IOException {
		// A second call reuses the open camera and only rebinds the surface and sizes.
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null when the device has no back camera.
			if (camera == null) {
				throw new IOException("No back camera");
			}
		}
		camera.setPreviewDisplay(holder);
		CameraUtils.setCameraDisplayOrientation(activity, 0, camera);
		previewSize = camera.getParameters().getPreviewSize();
		// Without a laid out view the preview's own size stands for it.
		this.viewWidth = viewWidth > 0 ? viewWidth : previewSize.width;
		this.viewHeight = viewHeight > 0 ? viewHeight : previewSize.height;
	}

	public void closeDriver() {
		if (camera != null) {
			// The callbacks are cleared before the camera is released.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Drops a pending one-shot request so no frame reaches a handler after the preview
			// stops.
			camera.setOneShotPreviewCallback(null);
			camera.cancelAutoFocus();
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Sends the next preview frame to handler as message what: obj is the frame's data, arg1 its
	 * width and arg2 its height.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// Read once here, so the message carries the size known when the frame was requested.
			final Camera.Size size = previewSize;
			// One-shot: each request delivers at most one frame, and the caller must ask again for
			// the next.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * Focuses once, then sends message what to handler after a pause; obj tells whether the
	 * focus succeeded.
	 */
	public void requestAutoFocus(final Handler handler, final int what) {
		if (camera != null && previewing) {
			try {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
						// The delay, not the camera, sets the pace of repeated focusing.
						handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS);
					}
				});
			} catch (RuntimeException e) {
				// a camera without auto-focus keeps its fixed focus
			}
		}
	}

	/**
	 * The decoded part of the view: the centred five eighths of each side, or null before the
	 * camera is open.
	 */
	public Rect getFramingRect() {
		if (previewSize == null) {
			return null;
		}
		// For example, a view of 800x480 gives 500x300 at left 150, top 90. Integer division
		// truncates.
		int width = viewWidth * 5 / 8;
		int height = viewHeight * 5 / 8;
		int left = (viewWidth - width) / 2;
		int top = (viewHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	/**
	 * The framing rectangle in the preview frame's pixels, since the frame is stretched over the
	 * view.
	 */
	public Rect getFramingRectInPreview() {
		Rect rect = getFramingRect();
		if (rect == null) {
			return null;
		}
		// Multiplying before dividing keeps precision. With preview 640x480 and view 800x480, the
		// rect 150,90,650,390 becomes 120,90,520,390. The view sizes are never 0, because
		// openDriver falls back to the preview size.
		return new Rect(rect.left * previewSize.width / viewWidth, rect.top * previewSize.height / viewHeight,
				rect.right * previewSize.width / viewWidth, rect.bottom * previewSize.height / viewHeight);
	}

	/**
	 * The framing rectangle of a preview frame as a luminance source, or null before the camera is
	 * open.
	 */
	public CroppedGreyscaleSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null) {
			return null;
		}
		// The crop comes from previewSize, so the frame passed in is expected to have that size.
		return new CroppedGreyscaleSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
