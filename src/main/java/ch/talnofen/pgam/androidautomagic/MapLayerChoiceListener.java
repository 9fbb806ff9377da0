/*
 * Handles a toggle in the map-layers dialog. It records the new state in the array shared with the
 * dialog, saves the satellite choice as a preference, then reapplies the layer.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

class MapLayerChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
   final LocationPickerActivity activity;
   final boolean[] selections;
   MapLayerChoiceListener(LocationPickerActivity activity, boolean[] selections) {
      this.activity = activity;
      this.selections = selections;
   }
   public void onClick(final DialogInterface dialogInterface, final int position, final boolean checked) {
      selections[position] = checked;
      switch (position) {
          case 0:
              // commit writes synchronously, so updateSatelliteLayer below reads the new value.
              // Only position 0 has a preference.
              PreferenceManager.getDefaultSharedPreferences(activity)
                      .edit()
                      .putBoolean("map_layer_satellite", checked)
                      .commit();
      }
      activity.updateSatelliteLayer();
   }
}
