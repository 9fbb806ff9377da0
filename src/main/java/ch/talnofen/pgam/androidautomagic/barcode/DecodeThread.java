/*
 * Runs a looper on its own thread and decodes the preview frames it is sent there. The caller must
 * start the thread before getHandler, which blocks until run has created the handler. Each decode
 * message crops the frame through the activity's CameraManager, reads it with a MultiFormatReader,
 * and posts the outcome to the activity's current handler.
 */
package ch.talnofen.pgam.androidautomagic.barcode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ch.talnofen.pgam.androidautomagic.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own thread: a decode message is answered to the activity's
 * handler with decode_succeeded (the Result, and the decoded area as "barcode_bitmap") or
 * decode_failed; a quit message ends the thread.
 */
final class DecodeThread extends Thread {
	private final ScanBarcodeActivity activity;
	/**
	 * The result-point callback goes in as a hint so the reader reports the points it finds while
	 * decoding.
	 */
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	/**
	 * Counted down once in run, after handler is assigned; this releases every caller waiting in
	 * getHandler.
	 */
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(ScanBarcodeActivity activity, ResultPointCallback resultPointCallback) {
		this.activity = activity;
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
	}

	/**
	 * Waits until the thread's looper runs.
	 */
	Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and handler may then still be null.
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		// Must come before the no-argument Handler is created, since that handler binds to this
		// thread's looper.
		Looper.prepare();
		final MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					// Frames arrive as CameraManager.requestPreviewFrame sends them: obj holds the
					// data, arg1 the width and arg2 the height.
					decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					Looper.myLooper().quit();
				}
			}
		};
		handlerReady.countDown();
		Looper.loop();
	}

	private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
		Result result = null;
		// Null while the camera manager has no preview size; result then stays null and
		// decode_failed is sent.
		CroppedGreyscaleSource source = activity.getCameraManager().buildLuminanceSource(data, width, height);
		if (source != null) {
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// no barcode in this frame
			} finally {
				// Runs after every attempt, found or not, so no state is carried into the next
				// frame.
				reader.reset();
			}
		}
		Handler activityHandler = activity.getHandler();
		// The activity sets its handler to null in onPause, so a frame finished after that is
		// dropped.
		if (activityHandler == null) {
			return;
		}
		if (result != null) {
			Message message = Message.obtain(activityHandler, R.id.decode_succeeded, result);
			Bundle bundle = new Bundle();
			bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(activityHandler, R.id.decode_failed).sendToTarget();
		}
	}
}
