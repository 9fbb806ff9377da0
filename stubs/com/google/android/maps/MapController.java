/*
 * Stand-in for com.google.android.maps.MapController of Google Maps v1 (the SDK add-on's
 * maps.jar), which no registry serves: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Moves to point; the placeholder map moves at once, without an animation. */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public boolean zoomIn() {
        return mapView.setZoom(mapView.getZoomLevel() + 1);
    }

    public boolean zoomOut() {
        return mapView.setZoom(mapView.getZoomLevel() - 1);
    }
}
