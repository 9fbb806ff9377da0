/*
 * Cancel handler for the saved-locations dialog. It does nothing, because the dialog closes itself
 * when a button is pressed.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class KnownLocationCancelListener implements DialogInterface.OnClickListener {
   final LocationPickerActivity activity;
   KnownLocationCancelListener(LocationPickerActivity activity) {
      this.activity = activity;

   }
   public void onClick(DialogInterface dialog, int whichButton) {
   	// nothing to do here
   }
}
