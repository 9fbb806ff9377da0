/*
 * Save button of the picker. If a point is set, it returns the label, the position in degrees and
 * the radius with RESULT_OK and finishes; otherwise it shows a hint and keeps the picker open.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

class LocationSaveClickListener implements View.OnClickListener {
   final LocationPickerActivity activity;
   LocationSaveClickListener(LocationPickerActivity activity) {
      this.activity = activity;

   }
   public void onClick(View v) {
      final GeoPoint location = activity.overlay.getLocation();
      if (location == null) {
          Toast.makeText(activity, R.string.select_location_message, Toast.LENGTH_LONG).show();
      } else {
          final Intent intent = new Intent();

          intent.putExtra("name", activity.overlay.getLabel());
          // Converts microdegrees back to degrees, so 47376900 becomes 47.3769. The label may be
          // null for unnamed points.
          intent.putExtra("latitude", location.getLatitudeE6() / 1E6);
          intent.putExtra("longitude", location.getLongitudeE6() / 1E6);
          intent.putExtra("radius", activity.overlay.getRadius());

          activity.setResult(LocationPickerActivity.RESULT_OK, intent);
          
          activity.finish();
      }
   }
}
