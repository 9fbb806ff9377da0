package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

/**
 * Cancel button of the search dialog. The dialog closes itself, so no work is needed here.
 */
class LocationPickerActivity$5 implements DialogInterface.OnClickListener {
   final LocationPickerActivity activity;
   LocationPickerActivity$5(LocationPickerActivity activity) {
      this.activity = activity;

   }
   public void onClick(DialogInterface dialog, int whichButton) {
      // nothing to do here
   }
}
