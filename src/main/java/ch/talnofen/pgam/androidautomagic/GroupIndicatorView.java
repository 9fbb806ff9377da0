/*
 * Draws a green, round-capped chevron that points down when expanded and right when collapsed. The
 * path is rebuilt from the view's current size on every draw, and setExpanded triggers a redraw.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GroupIndicatorView extends View {
  
  private Paint paint;
  private Path path;
  private boolean expanded;

  private static final int GREEN = Color.rgb(0, 0xff, 0); 
  
  public GroupIndicatorView(Context context) {
    super(context);
    initPaint();
  }

  public GroupIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public GroupIndicatorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaint();
  }

  private void initPaint() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(GREEN);
    paint.setStyle(Paint.Style.STROKE);
    // The 3 dp stroke is converted to pixels for the screen's density.
    float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    paint.setStrokeWidth(strokeWidth);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.MITER);
    path = new Path();
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Clears the previous frame's path while keeping its storage for reuse.
    path.rewind();
    if (expanded) {
      // In a 40×40 view, the points are (10,16), (20,24) and (30,16), which form a downward V.
      path.moveTo(getWidth() / 4f, getHeight() / 2.5f);
      path.lineTo(getWidth() / 2f, getHeight() / 2.5f * 1.5f);
      path.lineTo(getWidth() / 4f * 3f, getHeight() / 2.5f);
    }
    else {
      // In a 40×40 view, the points are (16,10), (24,20) and (16,30), which form a right-pointing
      // V.
      path.moveTo(getWidth() / 2.5f, getHeight() / 4f);
      path.lineTo(getWidth() / 2.5f * 1.5f, getHeight() / 2f);
      path.lineTo(getWidth() / 2.5f, getHeight() / 4f * 3f);
    }
    canvas.drawPath(path, paint);
  }

}
