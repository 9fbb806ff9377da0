/*
 * Stand-in for com.google.android.maps.Overlay of Google Maps v1 (the SDK add-on's maps.jar),
 * which no registry serves: something drawn over a MapView that may take its taps and touches.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    /** Draws the overlay; the map calls it with shadow true, then again with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Draws the overlay; returns true when it must be drawn again at once (an animation). */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** A tap at point; returns true when the overlay took it. */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }

    /** Every touch on the map; returns true when the overlay took it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
