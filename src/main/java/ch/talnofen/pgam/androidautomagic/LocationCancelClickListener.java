/*
 * Cancel button of the picker: finishes the activity with RESULT_CANCELED and no result data, so
 * the caller receives no location.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;

class LocationCancelClickListener implements View.OnClickListener {
   final LocationPickerActivity activity;
   LocationCancelClickListener(LocationPickerActivity activity) {
      this.activity = activity;

   }
   public void onClick(View v) {
      activity.setResult(LocationPickerActivity.RESULT_CANCELED);
      activity.finish();
   }
}
