/*
 * Opens the location picker from the location editor and seeds it with the center and radius
 * currently typed in the fields. The result comes back to LocationTrigger.handleActivityResult,
 * which checks the same request code 123. That method writes the picked point and radius into the
 * editor and sometimes a name as well.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.LocationPickerActivity;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;

class PickLocationClickListener implements View.OnClickListener {
  final LocationTrigger trigger;
  final TriggerActivity activity;
  final EditText latitudeLongitudeEdit;
  final EditText radiusEdit;

  PickLocationClickListener(LocationTrigger trigger, TriggerActivity activity, EditText latitudeLongitudeEdit, EditText radiusEdit) {
    this.trigger = trigger;
    this.activity = activity;
    this.latitudeLongitudeEdit = latitudeLongitudeEdit;
    this.radiusEdit = radiusEdit;
  }

  @Override
  public void onClick(View v) {
    Intent pickLocationIntent = new Intent(activity, LocationPickerActivity.class);
    // Each number is parsed with 0 as its default. innerFactor and outerFactor are sent as float
    // extras, both 0.
    double[] latitudeLongitude = NumberInputs.readDoublePair(latitudeLongitudeEdit, 0, 0);
    pickLocationIntent.putExtra("latitude", latitudeLongitude[0]);
    pickLocationIntent.putExtra("longitude", latitudeLongitude[1]);
    pickLocationIntent.putExtra("radius", NumberInputs.readDouble(radiusEdit, 0));
    pickLocationIntent.putExtra("innerFactor", 0.0f);
    pickLocationIntent.putExtra("outerFactor", 0.0f);
    activity.startActivityForResult(pickLocationIntent, 123);
  }
}
