/*
 * Moves the picker map once to the device's current position: on the first fix it builds a
 * microdegree GeoPoint and animates the map there.
 */
package ch.talnofen.pgam.androidautomagic;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

class CurrentLocationListener implements LocationListener {
   final LocationPickerActivity activity;
   final LocationManager locationManager;
   CurrentLocationListener(LocationPickerActivity activity, LocationManager locationManager) {
      this.activity = activity;
      this.locationManager = locationManager;
   }
   public void onStatusChanged(String provider, int status, Bundle extras) {}
   public void onProviderEnabled(String provider) {}
   public void onProviderDisabled(String provider) {}

   public void onLocationChanged(Location location) {
       final GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
       activity.mapView.getController().animateTo(geoPoint);
       
       // Unregistering here makes the listener one-shot: removeUpdates drops it for every provider
       // it was registered with, so whichever provider reports first wins.
       locationManager.removeUpdates(this);
   }
}
