/*
 * Stand-in for com.google.android.maps.MapView of Google Maps v1 (the SDK add-on's maps.jar),
 * which no registry serves and whose map tiles need keys that are no longer issued. It draws a
 * plain placeholder map, a solid background (darker for the satellite layer) with a grid of
 * meridians and parallels, keeps the centre and the zoom level, pans by dragging, zooms with the
 * built-in zoom buttons, draws its overlays and hands them touches and taps.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub extends View and holds no child views, whereas the Google Maps v1 MapView is a
 * ViewGroup.
 */
public class MapView extends View {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Paint gridPaint = new Paint();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 4;
    private boolean satellite;
    private boolean builtInZoomControls;
    private ZoomButtonsController zoomButtonsController;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    /**
     * No API key is read from attrs here, whereas the Google Maps v1 MapView needs one to load its
     * map tiles.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setStrokeWidth(1f);
        setClickable(true);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return new Projection(center, zoom, getWidth(), getHeight());
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        postInvalidate();
    }

    /**
     * This stub clamps the zoom level to a fixed range of 1 to 21 at every place on the map.
     */
    boolean setZoom(int level) {
        int newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        boolean changed = newZoom != zoom;
        zoom = newZoom;
        if (zoomButtonsController != null) {
            zoomButtonsController.setZoomInEnabled(zoom < MAX_ZOOM);
            zoomButtonsController.setZoomOutEnabled(zoom > MIN_ZOOM);
        }
        postInvalidate();
        return changed;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        postInvalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /** Whether a touch shows the zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public ZoomButtonsController getZoomButtonsController() {
        if (zoomButtonsController == null) {
            zoomButtonsController = new ZoomButtonsController(this);
            zoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
                public void onVisibilityChanged(boolean visible) {
                }

                public void onZoom(boolean zoomIn) {
                    if (zoomIn) {
                        controller.zoomIn();
                    } else {
                        controller.zoomOut();
                    }
                }
            });
        }
        return zoomButtonsController;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (zoomButtonsController != null) {
            zoomButtonsController.setVisible(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(46, 74, 46) : Color.rgb(242, 239, 233));
        gridPaint.setColor(satellite ? Color.rgb(110, 140, 110) : Color.rgb(200, 200, 200));
        Projection projection = getProjection();
        GeoPoint topLeft = projection.fromPixels(0, 0);
        GeoPoint bottomRight = projection.fromPixels(getWidth(), getHeight());
        // one grid step is about 256 pixels wide at every zoom level
        double step = 360d / Math.pow(2, zoom);
        Point pixel = new Point();
        for (double lon = Math.ceil(topLeft.getLongitudeE6() / 1E6 / step) * step; lon <= bottomRight.getLongitudeE6() / 1E6; lon += step) {
            projection.toPixels(new GeoPoint(0, (int) Math.round(lon * 1E6)), pixel);
            canvas.drawLine(pixel.x, 0, pixel.x, getHeight(), gridPaint);
        }
        for (double lat = Math.ceil(bottomRight.getLatitudeE6() / 1E6 / step) * step; lat <= topLeft.getLatitudeE6() / 1E6; lat += step) {
            projection.toPixels(new GeoPoint((int) Math.round(lat * 1E6), 0), pixel);
            canvas.drawLine(0, pixel.y, getWidth(), pixel.y, gridPaint);
        }
        long when = getDrawingTime();
        boolean again = false;
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            again |= overlay.draw(canvas, this, true, when);
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            again |= overlay.draw(canvas, this, false, when);
        }
        if (again) {
            postInvalidate();
        }
    }

    /**
     * Gives the touch to the overlays, topmost first; if none takes it, a drag pans the map and a
     * short press without moving is a tap at its point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (builtInZoomControls) {
            getZoomButtonsController().setVisible(true);
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    dragging = true;
                }
                if (dragging && event.getPointerCount() == 1) {
                    setMapCenter(getProjection().fromPixels(Math.round(getWidth() / 2f - (event.getX() - lastX)),
                            Math.round(getHeight() / 2f - (event.getY() - lastY))));
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint point = getProjection().fromPixels(Math.round(event.getX()), Math.round(event.getY()));
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(point, this)) {
                            invalidate();
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }
}
