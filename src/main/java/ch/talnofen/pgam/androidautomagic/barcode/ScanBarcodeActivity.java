package ch.talnofen.pgam.androidautomagic.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;

import com.google.zxing.Result;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

/**
 * Shows the camera preview, decodes its frames until a barcode is found and returns the decoded
 * text as the result extra "text" (with its format as "format").
 */
@SuppressWarnings("deprecation")
public class ScanBarcodeActivity extends Activity implements SurfaceHolder.Callback {
	@NonNls
	static final Logger logger = Logger.getLogger(ScanBarcodeActivity.class.getName());

	private CameraManager cameraManager;
	private DecodeHandler handler;
	private BarcodeCameraView cameraView;
	private SurfaceView previewView;
	private boolean hasSurface;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preview frames come in the camera's landscape orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.scan_barcode_activity);

		previewView = (SurfaceView) findViewById(R.id.preview_view);
		cameraView = (BarcodeCameraView) findViewById(R.id.barcode_camera_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new manager on each resume, since onPause closes the driver. The view is given it so
		// that it draws this one's framing rectangle.
		cameraManager = new CameraManager(this);
		cameraView.setCameraManager(cameraManager);

		SurfaceHolder holder = previewView.getHolder();
		// A surface that outlived the pause gets no new surfaceCreated call, so the camera is
		// opened now.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
			// Needed for camera preview on old platform versions; ignored on newer ones.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		// Decoding stops before the camera it requests frames from is closed.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		// While the surface exists, the callback stays registered, so surfaceDestroyed can still
		// clear hasSurface.
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			// Before layout the sizes are 0, and openDriver then uses the preview size.
			cameraManager.openDriver(holder, previewView.getWidth(), previewView.getHeight());
			// onPause sets handler to null, so each resume creates one decode handler.
			if (handler == null) {
				handler = new DecodeHandler(this, cameraManager);
			}
		} catch (IOException e) {
			cameraFailed(e);
		} catch (RuntimeException e) {
			// Camera.open throws when the camera is in use or not allowed
			cameraFailed(e);
		}
	}

	private void cameraFailed(Exception e) {
		if (logger.isLoggable(Level.SEVERE)) {
			logger.log(Level.SEVERE, "Could not open camera", e);
		}
		Toast.makeText(this, R.string.barcode_camera_problem, Toast.LENGTH_LONG).show();
		// The caller gets no text.
		setResult(RESULT_CANCELED);
		finish();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A repeated surfaceCreated must not open the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated before opening the camera.
		hasSurface = false;
	}

	public BarcodeCameraView getCameraView() {
		return cameraView;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	DecodeHandler getHandler() {
		return handler;
	}

	/**
	 * Called on the UI thread when a frame was decoded; barcode is the decoded area.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		Intent intent = new Intent();
		intent.putExtra("text", result.getText());
		intent.putExtra("format", result.getBarcodeFormat().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Called each time the decoder starts on the preview again.
	 */
	public void onPreviewStarted() {
		cameraView.postInvalidate();
	}
}
