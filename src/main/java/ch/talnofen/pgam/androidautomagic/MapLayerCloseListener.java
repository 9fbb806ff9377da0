/*
 * Close button of the map-layers dialog. It does nothing, since each toggle is already saved and
 * applied.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class MapLayerCloseListener implements DialogInterface.OnClickListener {
   final LocationPickerActivity activity;
   MapLayerCloseListener(LocationPickerActivity activity) {
      this.activity = activity;

   }
   public void onClick(DialogInterface dialogInterface, int position) {
   }
}
