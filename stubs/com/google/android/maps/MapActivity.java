/*
 * Stand-in for com.google.android.maps.MapActivity of Google Maps v1 (the SDK add-on's maps.jar),
 * which no registry serves and whose keys are no longer issued: the activity that hosts a MapView
 * (here a placeholder map, see MapView).
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows a route; the map service counted such views separately. */
    protected abstract boolean isRouteDisplayed();
}
