package ch.talnofen.pgam.androidautomagic.colorpicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a color by hue, saturation and value: a square for saturation (left to right) and value
 * (top to bottom) beside a vertical hue bar. The alpha of the color given to setColor is kept.
 */
public class ColorPickerView extends View {

  /**
   * Field initializers run after the View constructor, so getResources works here.
   */
  private final float density = getResources().getDisplayMetrics().density;

  /**
   * Room around the panels, so the trackers can be drawn at the edges.
   */
  private final float drawingOffset = 8 * density;

  private final float hueBarWidth = 30 * density;

  private final float spacing = 10 * density;

  private final float[] hsv = {0f, 0f, 0f};

  private int alpha = 0xFF;

  private final RectF saturationValueRect = new RectF();

  private final RectF hueRect = new RectF();

  private final Paint panelPaint = new Paint();

  private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * 0 while no drag runs, 1 while dragging in the square, 2 in the hue bar.
   */
  private int dragTarget;

  private ColorListener listener;

  public ColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The composed gradients of the square are drawn in software.
    setLayerType(LAYER_TYPE_SOFTWARE, null);
    trackerPaint.setStyle(Paint.Style.STROKE);
    trackerPaint.setStrokeWidth(2 * density);
  }

  public float getDrawingOffset() {
    return drawingOffset;
  }

  public void setOnColorChangedListener(ColorListener listener) {
    this.listener = listener;
  }

  public int getColor() {
    return Color.HSVToColor(alpha, hsv);
  }

  /**
   * Shows the color; with callback true the listener hears of it as of a picked one.
   */
  public void setColor(int color, boolean callback) {
    alpha = Color.alpha(color);
    // Fills hsv with hue in 0..360 and saturation and value in 0..1.
    Color.colorToHSV(color, hsv);
    invalidate();
    if (callback && listener != null) {
      listener.onColorChanged(getColor());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With no limit given, 300 dp is used.
    int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Math.round(300 * density) : MeasureSpec.getSize(widthMeasureSpec);
    // The square is as high as it is wide.
    int height = Math.round(width - hueBarWidth - spacing);
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      // A smaller height limit makes the square lower than it is wide.
      height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
    }
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The hue bar sits at the right edge; the square takes what is left beside it.
    hueRect.set(w - drawingOffset - hueBarWidth, drawingOffset, w - drawingOffset, h - drawingOffset);
    saturationValueRect.set(drawingOffset, drawingOffset, hueRect.left - spacing, h - drawingOffset);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    RectF sv = saturationValueRect;
    int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
    Shader valueShader = new LinearGradient(sv.left, sv.top, sv.left, sv.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
    Shader saturationShader = new LinearGradient(sv.left, sv.top, sv.right, sv.top, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
    // Multiplies white-to-hue across by white-to-black down, so the bottom edge is black and the
    // top left white.
    panelPaint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
    canvas.drawRect(sv, panelPaint);

    int[] hueColors = new int[7];
    for (int i = 0; i < hueColors.length; i++) {
      // Hues 360, 300, …, 0 from top to bottom, so red is at both ends, matching the tracker's
      // mapping.
      hueColors[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
    }
    panelPaint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hueColors, null, Shader.TileMode.CLAMP));
    canvas.drawRect(hueRect, panelPaint);

    // Trackers: a ring on the square, a bar across the hue strip; dark on light colors.
    trackerPaint.setColor(hsv[2] > 0.5f && hsv[1] < 0.5f ? Color.BLACK : Color.WHITE);
    canvas.drawCircle(sv.left + hsv[1] * sv.width(), sv.top + (1f - hsv[2]) * sv.height(), 6 * density, trackerPaint);
    float hueY = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
    trackerPaint.setColor(Color.BLACK);
    canvas.drawRect(hueRect.left - 2 * density, hueY - 2 * density, hueRect.right + 2 * density, hueY + 2 * density, trackerPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // A touch from the middle of the gap rightward picks the hue bar, everything else the
        // square.
        dragTarget = x >= hueRect.left - spacing / 2 ? 2 : 1;
        break;
      case MotionEvent.ACTION_MOVE:
        // A move keeps the target that was chosen on down.
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Up or cancel without a drag is not consumed.
        if (dragTarget == 0) {
          return false;
        }
        break;
      default:
        return super.onTouchEvent(event);
    }

    if (dragTarget == 2) {
      // Top maps to hue 360 and bottom to 0. Clamping keeps drags outside the bar in range.
      hsv[0] = 360f - 360f * clamp((y - hueRect.top) / hueRect.height());
    } else if (dragTarget == 1) {
      hsv[1] = clamp((x - saturationValueRect.left) / saturationValueRect.width());
      // Value is 1 at the top and 0 at the bottom.
      hsv[2] = 1f - clamp((y - saturationValueRect.top) / saturationValueRect.height());
    }
    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      // Cleared only after the final position has been applied.
      dragTarget = 0;
    }
    invalidate();
    if (listener != null) {
      // The listener hears every move, not only the release.
      listener.onColorChanged(getColor());
    }
    return true;
  }

  private static float clamp(float value) {
    return Math.max(0f, Math.min(1f, value));
  }
}
