/*
 * Cancel button of the address search dialog. It does nothing, since the dialog closes itself when
 * a button is pressed.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class SearchCancelListener implements DialogInterface.OnClickListener {
   final LocationPickerActivity activity;
   SearchCancelListener(LocationPickerActivity activity) {
      this.activity = activity;

   }
   public void onClick(DialogInterface dialog, int whichButton) {
      // nothing to do here
   }
}
