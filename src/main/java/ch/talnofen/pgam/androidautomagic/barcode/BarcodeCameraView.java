package ch.talnofen.pgam.androidautomagic.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;

/**
 * Lies over the camera preview: dims all but the framing rectangle, outlines it, and draws the
 * possible result points that the decoder reports.
 */
public final class BarcodeCameraView extends View {
	/** Only the latest points are drawn. */
	private static final int MAX_RESULT_POINTS = 20;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<ResultPoint> resultPoints = new ArrayList<ResultPoint>();
	private CameraManager cameraManager;

	public BarcodeCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	/**
	 * Called on the decode thread, with a point in the pixels of the framing rectangle's part of
	 * the preview frame.
	 */
	public void addResultPoint(ResultPoint point) {
		// addResultPoint runs on the decode thread while onDraw iterates on the UI thread, so both
		// lock the list itself.
		synchronized (resultPoints) {
			resultPoints.add(point);
			if (resultPoints.size() > MAX_RESULT_POINTS) {
				// Drops the oldest point, so at most MAX_RESULT_POINTS stay.
				resultPoints.remove(0);
			}
		}
		// postInvalidate, because this is not called on the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		Rect previewFrame = cameraManager == null ? null : cameraManager.getFramingRectInPreview();
		// Until the camera is open, nothing is drawn, not even the dimming.
		if (frame == null || previewFrame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(96, 0, 0, 0));
		// Four strips that do not overlap: full-width above and below the frame, and beside it
		// only at its height, so the dimming stays even.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setColor(Color.WHITE);
		canvas.drawRect(frame, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.YELLOW);
		// The points are in preview pixels relative to previewFrame. For example, frame 600 wide
		// over previewFrame 400 gives scale 1.5, so x 100 is drawn at frame.left + 150.
		float scaleX = frame.width() / (float) previewFrame.width();
		float scaleY = frame.height() / (float) previewFrame.height();
		synchronized (resultPoints) {
			for (ResultPoint point : resultPoints) {
				canvas.drawCircle(frame.left + point.getX() * scaleX, frame.top + point.getY() * scaleY, 6f, paint);
			}
		}
	}
}
