/*
 * Geocodes the text typed in the search dialog and moves the map to the first match. The lookup
 * runs in a BackgroundTask: its compute step calls the Geocoder and its onComplete step animates
 * the map. The result passes between the two steps as an untyped object.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

class LocationSearchListener implements DialogInterface.OnClickListener {
   final LocationPickerActivity activity;
   final EditText searchField;
   LocationSearchListener(LocationPickerActivity activity, EditText searchField) {
      this.activity = activity;
      this.searchField = searchField;
   }
   public void onClick(DialogInterface dialog, int which) {
       // The Geocoder and the search text are taken here, before the task starts, so compute works
       // on a fixed string rather than reading the view.
       final Geocoder geocoder = new Geocoder(activity);
       final String searchTerm = searchField.getText().toString();
       new BackgroundTask() {
           @Override
           public Object compute() {
               try {
                   // A network lookup, so it runs off the UI thread. It may return null or an empty
                   // list, and in that case the map does not move.
                   return geocoder.getFromLocationName(searchTerm, 1);
               } catch (IOException e) {
                   // On an I/O failure, the term and message are logged and null is returned,
                   // which onComplete treats like no match.
                   if (LocationPickerActivity.logger.isLoggable(Level.SEVERE)) {
                       LocationPickerActivity.logger.log(Level.SEVERE, "Could not get location from search term '" + searchTerm + "' " + e.getMessage());
                   }
                   return null;
               }
           }

           @Override
           protected void onComplete() {
               // Unchecked cast back to the List<Address> that compute returns, or null.
               final List<Address> addresses = (List<Address>) getResult();
               if (addresses != null && !addresses.isEmpty()) {
                   Address address = addresses.get(0);

                   final GeoPoint geoPoint = new GeoPoint(
                           (int) (address.getLatitude() * 1E6),
                           (int) (address.getLongitude() * 1E6)
                   );

                   activity.mapView.getController().animateTo(geoPoint);
               }
           }
       }.start();
   }
}
