package ch.talnofen.pgam.androidautomagic.barcode;

import com.a.a.n;
import com.a.a.o;

/**
 * Forwards each reported point to the view given at construction.
 */
public final class CameraResultCallback implements o {
	private final BarcodeCameraView cameraView;

	public CameraResultCallback(BarcodeCameraView cameraView) {
		this.cameraView = cameraView;
	}

	@Override
	public void a(n result) {
		cameraView.addResultPoint(result);
	}

}
