/*
 * Draws a sound level bar over a translucent dark background and, in one state, an X mark in the
 * top-left corner. The bar shows level as a share of Short.MAX_VALUE and is drawn only when
 * samples reports finished or has zero capacity. soundState decides whether the mark appears.
 * Level starts at 10000, so on a 404 px wide view the bar is about 122 px long (400 × 10000 /
 * 32767).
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

import org.jetbrains.annotations.NotNull;

public class SoundLevelIndicatorView extends View {
    private Paint backgroundPaint;
    private Paint outlinePaint;
    private Paint fillPaint;

    private volatile double level;
    private volatile double maxLevel;
    private Counter soundState;

    @NotNull
    private ShortBuffer samples = new ShortBuffer(0, 1024);


    public SoundLevelIndicatorView(Context context) {
        super(context);
        init();
    }

    public SoundLevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoundLevelIndicatorView(Context context, AttributeSet attrs, int defStyle) {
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

        level = 10000;
        // Levels are scaled against the largest 16-bit sample value, 32767.
        maxLevel = Short.MAX_VALUE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // In any other state of samples, only the background is drawn.
        if (samples.isFinished() || samples.getCapacity() == 0) {
            fillPaint.setShader(new LinearGradient(0, 0, getWidth(), 100, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 255, 0), Shader.TileMode.CLAMP));

            float width = (float) ((getWidth() - 2 - 2) * level / maxLevel);

            canvas.drawRect(2, 0, 2 + width, getHeight(), fillPaint);
            canvas.drawRect(2, 0, 2 + width, getHeight(), outlinePaint);

        }

        // The mark needs a non-null soundState whose count is exactly 3. Its two lines cross
        // inside a square of side height/2, computed with integer division, so a height of 51
        // gives a 25 px square.
        if (soundState != null && soundState.getCount() == 3) {
            canvas.drawLine(0, 0, getHeight() / 2, getHeight() / 2, fillPaint);
            canvas.drawLine(0, getHeight() / 2, getHeight() / 2, 0, fillPaint);

        }
    }

}
