/*
 * Draws a signal strength bar. A PhoneStateListener turns each reported SignalStrength into a
 * level through SignalStrengthUtils and passes it to setLevel, which stores it and requests a
 * redraw. onDraw then fills level/31 of the inner width with a red-to-yellow gradient over a
 * translucent dark background.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class SignalStrengthIndicatorView extends View {
	private Paint levelPaint;
	private Paint outlinePaint;
	private Paint fillPaint;

	/**
	 * postInvalidate queues the redraw through the event loop and may be called from a non-UI
	 * thread; volatile makes a new level visible to onDraw.
	 */
	private volatile double level;
	private volatile double maxLevel;

	@NotNull
	private PhoneStateListener strengthListener;

	public SignalStrengthIndicatorView(Context context) {
		super(context);
		init();
	}

	public SignalStrengthIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignalStrengthIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Levels are scaled against 31, so a level of 31 fills the whole inner width.
		maxLevel = 31;

		levelPaint = new Paint();
		levelPaint.setARGB(50, 0, 0, 0);
		levelPaint.setStyle(Style.FILL);

		outlinePaint = new Paint();
		outlinePaint.setARGB(20, 255, 255, 255);
		outlinePaint.setStyle(Style.STROKE);

		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(255, 255, 0, 0));
		fillPaint.setStyle(Style.FILL);

		strengthListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
				int signal = SignalStrengthUtils.getSignalLevel(signalStrength);
				// A reading of 99 is mapped to 0 and drawn as an empty bar.
				if (signal == 99) {
					signal = 0;
				}
				setLevel(signal);
			}
		};

	}

	final void setLevel(int i) {
		level = i;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), levelPaint);

		// Rebuilt on every draw so that the gradient spans the current width.
		fillPaint.setShader(new LinearGradient(0, 0, getWidth(), 100, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 255, 0), Shader.TileMode.CLAMP));

		// Example: 200 inner pixels at level 10 of 31 gives about 64px.
		float width = (float) ((getWidth() - 2 - 2) * level / maxLevel);

		canvas.drawRect(2, 0, 2 + width, getHeight(), fillPaint);
		// The faint outline is stroked over the same rectangle as the fill.
		canvas.drawRect(2, 0, 2 + width, getHeight(), outlinePaint);

	}
}
