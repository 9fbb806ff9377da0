/*
 * Draws a swatch by filling the whole view gray and then painting the color inset by one pixel,
 * which leaves a gray frame; setColor stores the color and invalidates the view so it is redrawn.
 */
package ch.talnofen.pgam.androidautomagic.colorpicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framed swatch that shows one color.
 */
public class ColorPanelView extends View {

  private static final float BORDER_WIDTH = 1f;

  private int color = Color.BLACK;

  private final Paint borderPaint = new Paint();

  private final Paint colorPaint = new Paint();

  public ColorPanelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    borderPaint.setColor(Color.GRAY);
    setClickable(true);
    // The minimum size is 48 by 32 density-independent pixels; at density 2 that gives 96 by 64
    // pixels.
    setMinimumWidth(Math.round(48 * getResources().getDisplayMetrics().density));
    setMinimumHeight(Math.round(32 * getResources().getDisplayMetrics().density));
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
    colorPaint.setColor(color);
    // A color with low alpha blends with the gray painted underneath it.
    canvas.drawRect(BORDER_WIDTH, BORDER_WIDTH, getWidth() - BORDER_WIDTH, getHeight() - BORDER_WIDTH, colorPaint);
  }
}
