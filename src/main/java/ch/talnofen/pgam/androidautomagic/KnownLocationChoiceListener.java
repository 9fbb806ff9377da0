/*
 * Applies a saved location picked from the list dialog to the picker. It sets the overlay's point,
 * label and radius, moves the seek bar to match, centres the map and closes the dialog.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.util.ActionSummary;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

class KnownLocationChoiceListener implements DialogInterface.OnClickListener {
   final LocationPickerActivity activity;
   final ArrayList locations;
   KnownLocationChoiceListener(LocationPickerActivity activity, ArrayList locations) {
      this.activity = activity;
      this.locations = locations;
   }
   public void onClick(final DialogInterface dialog, final int position) {
   	// position indexes the same list whose entries built the dialog items, so item i is location
   	// i.
   	final ActionSummary actionSummary = (ActionSummary) locations.get(position);
   	final String label = "".equals(actionSummary.getName()) ? null : actionSummary.getName();
       final GeoPoint location = new GeoPoint((int) (actionSummary.getLatitude() * 1E6), (int) (actionSummary.getLongitude() * 1E6));
       activity.overlay.setLocation(location, label);
   	activity.overlay.setRadius((int) actionSummary.getRadius());
       // Uses the same logarithmic scale as onCreate: a radius of 100 gives progress 200000.
       activity.radiusSeekBar.setProgress((int) (Math.log10(actionSummary.getRadius()) * 100000));
       activity.mapView.getController().setCenter(location);
   	dialog.dismiss();
   }
}
