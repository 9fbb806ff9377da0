/*
 * Draws a horizontal bar filled with a red-to-yellow gradient over a translucent dark background.
 * The bar's length is value as a share of maxValue, and init sets these to 50 and 100, so the bar
 * covers half the inner width.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class LightLevelIndicatorView extends View {
	private Paint backgroundPaint;
	private Paint outlinePaint;
	private Paint fillPaint;

	private volatile double value;
	private volatile double maxValue;

	public LightLevelIndicatorView(Context context) {
		super(context);
		init();
	}

	public LightLevelIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LightLevelIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		backgroundPaint = new Paint();
		backgroundPaint.setARGB(50, 0, 0, 0);
		backgroundPaint.setStyle(Style.FILL);

		outlinePaint = new Paint();
		outlinePaint.setARGB(20, 255, 255, 255);
		outlinePaint.setStyle(Style.STROKE);

		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(255, 255, 0, 0));
		fillPaint.setStyle(Style.FILL);

		value = 50;
		maxValue = 100;


	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

		// The gradient spans x from 0 to the current view width, so it is rebuilt on every draw to
		// follow size changes.
		fillPaint.setShader(new LinearGradient(0, 0, getWidth(), 100, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 255, 0), Shader.TileMode.CLAMP));

		// Two pixels stay clear on each side: at a width of 104 px with 50 of 100, the bar is 50
		// px long, from x 2 to 52.
		float width = (float) ((getWidth() - 2 - 2) * value / maxValue);

		canvas.drawRect(2, 0, 2 + width, getHeight(), fillPaint);
		// The same rectangle is stroked with a faint white paint to outline the fill.
		canvas.drawRect(2, 0, 2 + width, getHeight(), outlinePaint);

	}
}
