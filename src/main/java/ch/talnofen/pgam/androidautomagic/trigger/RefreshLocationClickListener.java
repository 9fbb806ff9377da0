/*
 * Fills the location name field by reverse geocoding the coordinates currently typed in the
 * editor.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.DoubleUtils;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.AddressHelper;

class RefreshLocationClickListener implements View.OnClickListener {
  final LocationTrigger trigger;
  final EditText latitudeLongitudeEdit;
  final TriggerActivity activity;
  final EditText locationNameEdit;

  RefreshLocationClickListener(LocationTrigger trigger, EditText latitudeLongitudeEdit, TriggerActivity activity, EditText locationNameEdit) {
    this.trigger = trigger;
    this.latitudeLongitudeEdit = latitudeLongitudeEdit;
    this.activity = activity;
    this.locationNameEdit = locationNameEdit;
  }

  @Override
  public void onClick(View v) {
    double[] latitudeLongitude = NumberInputs.readDoublePair(latitudeLongitudeEdit, 0, 0);
    // The lookup runs only when neither latitude nor longitude is approximately zero. A 0 in
    // either one, including the 0 default passed to NumberInputs, leaves the name field unchanged;
    // for example, 47.0,0.0 skips the lookup.
    if (!DoubleUtils.isApproximatelyZero(latitudeLongitude[0]) && !DoubleUtils.isApproximatelyZero(latitudeLongitude[1])) {
      AddressHelper.reverseGeocodeInto(activity, locationNameEdit, latitudeLongitude[0], latitudeLongitude[1]);
    }
  }
}
