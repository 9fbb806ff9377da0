/*
 * Keeps the location editor's default trigger name current when the entering or exiting check box
 * changes. Each change first makes sure at least one of the two boxes stays checked. It then reads
 * the name, coordinate and radius fields and passes them through the trigger's buildName to the
 * activity.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;

/**
 * Holds the same trigger, activity and views as LocationFieldWatcher, so both listeners build the
 * name from the same inputs.
 */
class LocationCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final LocationTrigger trigger;
  final CheckBox enteringCheckBox;
  final CheckBox exitingCheckBox;
  final EditText latitudeLongitudeEdit;
  final TriggerActivity activity;
  final EditText locationNameEdit;
  final EditText radiusEdit;

  LocationCheckedListener(LocationTrigger trigger, CheckBox enteringCheckBox, CheckBox exitingCheckBox, EditText latitudeLongitudeEdit,
                          TriggerActivity activity, EditText locationNameEdit, EditText radiusEdit) {

    this.trigger = trigger;
    this.enteringCheckBox = enteringCheckBox;
    this.exitingCheckBox = exitingCheckBox;
    this.latitudeLongitudeEdit = latitudeLongitudeEdit;
    this.activity = activity;
    this.locationNameEdit = locationNameEdit;
    this.radiusEdit = radiusEdit;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Unchecking one box while the other is also unchecked checks the other one: with exiting
    // unchecked, clearing entering gives exiting checked. When this listener is on both boxes, as
    // showTriggerInfo sets it, that setChecked call re-enters this method with isChecked true
    // before this call goes on to rebuild the name.
    if (!isChecked) {
      if (buttonView == enteringCheckBox && !exitingCheckBox.isChecked()) {
        exitingCheckBox.setChecked(true);
      } else if (buttonView == exitingCheckBox && !enteringCheckBox.isChecked()) {
        enteringCheckBox.setChecked(true);
      }
    }
    // Both coordinates come from one "latitude,longitude" field, with 0 passed to NumberInputs as
    // the default for each part and for the radius.
    double[] latitudeLongitude = NumberInputs.readDoublePair(latitudeLongitudeEdit, 0, 0);
    activity.setDefaultName(trigger.buildName(activity, enteringCheckBox.isChecked(), exitingCheckBox.isChecked(),
                                              locationNameEdit.getText().toString(), latitudeLongitude[0], latitudeLongitude[1],
                                              NumberInputs.readDouble(radiusEdit, 0)));
  }
}
