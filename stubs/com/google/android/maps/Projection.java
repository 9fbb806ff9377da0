/*
 * Stand-in for com.google.android.maps.Projection of Google Maps v1 (the SDK add-on's maps.jar),
 * which no registry serves: turns points into the MapView's pixels and back, in the spherical
 * Mercator projection of a world 256 * 2^zoom pixels wide, as the map stood when it was asked.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    /** The equator's length in metres. */
    private static final double EQUATOR_METERS = 40075016.686;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(GeoPoint center, int zoom, int width, int height) {
        this.worldSize = 256d * Math.pow(2, zoom);
        this.centerX = worldX(center.getLongitudeE6() / 1E6);
        this.centerY = worldY(center.getLatitudeE6() / 1E6);
        this.width = width;
        this.height = height;
    }

    private double worldX(double longitude) {
        return (longitude + 180d) / 360d * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    /** The pixel of point, relative to the map view's top left corner; fills out when given. */
    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(worldX(point.getLongitudeE6() / 1E6) - centerX + width / 2d);
        out.y = (int) Math.round(worldY(point.getLatitudeE6() / 1E6) - centerY + height / 2d);
        return out;
    }

    /** The point at pixel x, y of the map view. */
    public GeoPoint fromPixels(int x, int y) {
        double longitude = (x - width / 2d + centerX) / worldSize * 360d - 180d;
        double mercator = Math.PI * (1 - 2 * (y - height / 2d + centerY) / worldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(mercator)));
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    /** The pixels that a length in metres takes on the equator at the current zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize / EQUATOR_METERS);
    }
}
