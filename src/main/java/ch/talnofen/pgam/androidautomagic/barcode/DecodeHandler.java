package ch.talnofen.pgam.androidautomagic.barcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.talnofen.pgam.androidautomagic.R;

import com.google.zxing.Result;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class DecodeHandler extends Handler {
	private final ScanBarcodeActivity activity;
	private final DecodeThread decodeThread;
	private DecodeState state;
	private final CameraManager cameraView;

	public DecodeHandler(ScanBarcodeActivity activity, CameraManager cameraView) {
		this.activity = activity;
		this.decodeThread = new DecodeThread(activity, new CameraResultCallback(activity.getCameraView()));
		this.decodeThread.start();
		// Starting in SUCCESS lets the guard in restartPreviewAndDecode pass, so the first frame
		// and focus requests are made.
		state = DecodeState.SUCCESS;
		this.cameraView = cameraView;
		this.cameraView.startPreview();

		// Start the preview and request the first decode.
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case R.id.restart_preview:
				restartPreviewAndDecode();
				break;
			case R.id.decode_succeeded:
				state = DecodeState.SUCCESS;
				Bundle bundle = message.getData();
				Bitmap barcode;
				// A message without data passes a null bitmap to handleDecode.
				if (bundle == null) {
					barcode = null;
				} else {
					barcode = bundle.getParcelable("barcode_bitmap");
				}
				activity.handleDecode((Result) message.obj, barcode);
				break;
			case R.id.decode_failed:
				// We're decoding as fast as possible, so when one decode fails, start another.
				state = DecodeState.PREVIEW;
				cameraView.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				break;
			case R.id.auto_focus:
				// When one auto_focus pass finishes, start another.
				if (state == DecodeState.PREVIEW) {
					cameraView.requestAutoFocus(this, R.id.auto_focus);
				}
				break;
		}
	}

	public void quitSynchronously() {
		// DONE is set first, so an auto_focus message that arrives later no longer schedules
		// another focus pass.
		state = DecodeState.DONE;
		cameraView.stopPreview();
		// Wait for DecodeThread to finish so we don't have multiple threads/handlers calling into the camera concurrently.
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();

		try {
			// This waits at most 500 ms and returns even if the thread is still running. An
			// interrupt is swallowed and the interrupt flag is not restored.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// ignore
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// The restart only happens from SUCCESS. A repeated restart while previewing is ignored,
		// so no second frame or focus request is queued.
		if (state == DecodeState.SUCCESS) {
			state = DecodeState.PREVIEW;
			cameraView.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			cameraView.requestAutoFocus(this, R.id.auto_focus);
			activity.onPreviewStarted();
		}
	}
}
