/*
 * Map overlay that draws a chosen location as a red circle of a given radius labelled in metres,
 * and the device's last known location as a blue accuracy circle with two rings scaled by inner
 * and outer ratios. A single tap moves the chosen location and clears its label, but not after a
 * two-finger move, which the touch handler tracks per gesture. The setters feed the state that
 * draw reads on each redraw.
 */
package ch.talnofen.pgam.androidautomagic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationOverlay extends Overlay {

    @Nullable
    private String label;
    @Nullable
    private GeoPoint location;
    private int radius;
    @Nullable
    private android.location.Location lastLocation;

    /**
     * Reused for each projection in draw instead of allocating a point per frame; the blue pass
     * overwrites what the red pass wrote.
     */
    @NotNull
    private Point screenPoint = new Point();
    @NotNull
    private Paint circlePaint = new Paint();

    @NotNull
    private Paint redFillPaint;
    @NotNull
    private Paint textPaint;

    @NotNull
    private Paint blueStrokePaint;
    @NotNull
    private Paint thinBluePaint;
    @NotNull
    private Paint blueFillPaint;

    /**
     * Set by a two-finger move and reset on each new touch-down, so onTap ignores taps from a
     * gesture that moved with two fingers.
     */
    private boolean multiTouch;

    private float innerRatio;
    private float outerRatio;

    public LocationOverlay() {
        circlePaint.setColor(Color.RED);
        circlePaint.setStrokeWidth(0.5f);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);

        redFillPaint = new Paint();
        redFillPaint.setColor(Color.RED);
        redFillPaint.setAlpha(50);
        redFillPaint.setStyle(Paint.Style.FILL);
        redFillPaint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(20f);
        textPaint.setShadowLayer(2, 0, 0, Color.BLACK);

        blueStrokePaint = new Paint();
        blueStrokePaint.setColor(Color.BLUE);
        blueStrokePaint.setAlpha(50);
        blueStrokePaint.setStrokeWidth(1f);
        blueStrokePaint.setStyle(Paint.Style.STROKE);
        blueStrokePaint.setAntiAlias(true);

        thinBluePaint = new Paint();
        thinBluePaint.setColor(Color.BLUE);
        thinBluePaint.setAlpha(50);
        thinBluePaint.setStrokeWidth(0.5f);
        thinBluePaint.setStyle(Paint.Style.STROKE);
        thinBluePaint.setAntiAlias(true);

        blueFillPaint = new Paint();
        blueFillPaint.setColor(Color.BLUE);
        blueFillPaint.setAlpha(20);
        blueFillPaint.setStyle(Paint.Style.FILL);
        blueFillPaint.setAntiAlias(true);
    }

    @Override
    public boolean draw(@NotNull Canvas canvas, @NotNull MapView mapView, boolean shadow, long when) {
        boolean result = super.draw(canvas, mapView, shadow, when);

        // Read once into a local so the null check and the drawing use the same value even if the
        // field changes meanwhile.
        GeoPoint location = this.location;

        if (location != null) {
            Projection projection = mapView.getProjection();
            projection.toPixels(location, screenPoint);

            // map scale factor at this latitude
            double sf = 1d / Math.cos(Math.toRadians(location.getLatitudeE6() / 1E6d));

            // metersToEquatorPixels measures at the equator, and multiplying by 1/cos(latitude)
            // corrects for the map's stretching; at 60 degrees cos is 0.5, so a 100 m radius is
            // drawn twice as large as at the equator.
            float mappedSize = (float) (sf * projection.metersToEquatorPixels(radius));
            canvas.drawCircle(screenPoint.x, screenPoint.y, mappedSize, redFillPaint);
            canvas.drawCircle(screenPoint.x, screenPoint.y, mappedSize, circlePaint);
            // A one-pixel circle marks the exact centre.
            canvas.drawCircle(screenPoint.x, screenPoint.y, 1f, circlePaint);

            canvas.drawText("r=" + radius + "m", screenPoint.x + 5, screenPoint.y, textPaint);
        }

        Location lastLocation = this.lastLocation;
        
        // The accuracy circle is drawn only while a chosen location exists, because its scale
        // factor uses that location's latitude.
        if (lastLocation != null && location != null) {
            Projection projection = mapView.getProjection();
            // Degrees are converted to the integer microdegrees that GeoPoint takes, truncating
            // toward zero.
            projection.toPixels(new GeoPoint((int) (lastLocation.getLatitude() * 1E6), (int) (lastLocation.getLongitude() * 1E6)), screenPoint);

            double sf = 1d / Math.cos(Math.toRadians(location.getLatitudeE6() / 1E6d));

            float mappedSize = (float) (sf * projection.metersToEquatorPixels(lastLocation.getAccuracy()));
            canvas.drawCircle(screenPoint.x, screenPoint.y, mappedSize, blueFillPaint);
            canvas.drawCircle(screenPoint.x, screenPoint.y, mappedSize, blueStrokePaint);
            canvas.drawCircle(screenPoint.x, screenPoint.y, 1f, blueStrokePaint);

            // Rings at innerRatio and outerRatio times the accuracy radius; both ratios start at
            // 0, which collapses the rings to the centre until they are set.
            canvas.drawCircle(screenPoint.x, screenPoint.y, innerRatio * mappedSize, thinBluePaint);
            canvas.drawCircle(screenPoint.x, screenPoint.y, outerRatio * mappedSize, thinBluePaint);
        }

        return result;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        boolean result = false;
        if (!multiTouch) {
            // Returning true marks the tap as handled; after a two-finger move it returns false,
            // leaving the tap unhandled here.
            location = point;
            label = null;
            result = true;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 2) {
            multiTouch = true;
        }
        return super.onTouchEvent(e, mapView);
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(@Nullable GeoPoint location, @Nullable String label) {
        this.label = label;
        this.location = location;
    }

    /**
     * The radius is stored as an int of metres and widened to double here.
     */
    public double getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setInnerRatio(float innerRatio) {
        this.innerRatio = innerRatio;
    }

    public void setOuterRatio(float outerRatio) {
        this.outerRatio = outerRatio;
    }

    public void setLastLocation(@Nullable Location lastLocation) {
        this.lastLocation = lastLocation;
    }
}
