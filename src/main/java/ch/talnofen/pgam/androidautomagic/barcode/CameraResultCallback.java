/*
 * Passes each possible result point that ZXing reports during decoding to the BarcodeCameraView
 * given at construction, through its addResultPoint method.
 */
package ch.talnofen.pgam.androidautomagic.barcode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class CameraResultCallback implements ResultPointCallback {
	private final BarcodeCameraView cameraView;

	public CameraResultCallback(BarcodeCameraView cameraView) {
		this.cameraView = cameraView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint result) {
		cameraView.addResultPoint(result);
	}

}
