/*
 * Rebuilds the default trigger name after any text change in the location editor. showTriggerInfo
 * adds one instance of this watcher to the name, coordinate and radius fields. On every edit it
 * rereads all those inputs and both check box states, not only the field that changed.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

class LocationFieldWatcher extends SimpleTextWatcher {

  final LocationTrigger trigger;
  final EditText latitudeLongitudeEdit;
  final TriggerActivity activity;
  final CheckBox enteringCheckBox;
  final CheckBox exitingCheckBox;
  final EditText locationNameEdit;
  final EditText radiusEdit;

  LocationFieldWatcher(LocationTrigger trigger, EditText latitudeLongitudeEdit, TriggerActivity activity, CheckBox enteringCheckBox,
                       CheckBox exitingCheckBox, EditText locationNameEdit, EditText radiusEdit) {
    this.trigger = trigger;
    this.latitudeLongitudeEdit = latitudeLongitudeEdit;
    this.activity = activity;
    this.enteringCheckBox = enteringCheckBox;
    this.exitingCheckBox = exitingCheckBox;
    this.locationNameEdit = locationNameEdit;
    this.radiusEdit = radiusEdit;
  }

  @Override
  public void afterTextChanged(Editable editable) {
    double[] latitudeLongitude = NumberInputs.readDoublePair(latitudeLongitudeEdit, 0, 0);
    activity.setDefaultName(trigger.buildName(activity, enteringCheckBox.isChecked(), exitingCheckBox.isChecked(),
                                              locationNameEdit.getText().toString(), latitudeLongitude[0], latitudeLongitude[1],
                                              NumberInputs.readDouble(radiusEdit, 0)));
  }
}
