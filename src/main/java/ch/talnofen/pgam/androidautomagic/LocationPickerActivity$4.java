package ch.talnofen.pgam.androidautomagic;

import android.view.View;

/**
 * Cancel button. It finishes without extras and with RESULT_CANCELED.
 */
class LocationPickerActivity$4 implements View.OnClickListener {
   final LocationPickerActivity activity;
   LocationPickerActivity$4(LocationPickerActivity activity) {
      this.activity = activity;

   }
   public void onClick(View v) {
      activity.setResult(LocationPickerActivity.RESULT_CANCELED);
      activity.finish();
   }
}
