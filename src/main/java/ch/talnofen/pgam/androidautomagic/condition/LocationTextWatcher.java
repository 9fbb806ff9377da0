/*
 * Keeps the condition's title in step with the form whenever the location name, coordinates or
 * radius text changes. It rebuilds the title from all related widgets through
 * LocationCondition.buildDescription. LocationCondition.initView attaches one instance to all
 * three text fields, and LocationCheckedListener does the same job for the check boxes.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

class LocationTextWatcher extends SimpleTextWatcher {

    private final EditText latLngEditText;
    private final ConditionActivity conditionActivity;
    private final CheckBox insideCheckBox;
    private final CheckBox enteringCheckBox;
    private final CheckBox exitingCheckBox;
    private final EditText nameEditText;
    private final EditText radiusEditText;
    private final LocationCondition locationCondition;

    LocationTextWatcher(LocationCondition locationCondition, EditText latLngEditText, ConditionActivity conditionActivity, CheckBox insideCheckBox, CheckBox enteringCheckBox, CheckBox exitingCheckBox, EditText nameEditText, EditText radiusEditText) {
        this.locationCondition = locationCondition;
        this.latLngEditText = latLngEditText;
        this.conditionActivity = conditionActivity;
        this.insideCheckBox = insideCheckBox;
        this.enteringCheckBox = enteringCheckBox;
        this.exitingCheckBox = exitingCheckBox;
        this.nameEditText = nameEditText;
        this.radiusEditText = radiusEditText;
    }

    @Override
    public void afterTextChanged(Editable parsable) {
        // The field holds "latitude,longitude", so pair[0] is the latitude and pair[1] the
        // longitude. 0 and 0 are passed as fallbacks for text that cannot be read, such as a
        // half-typed pair.
        double[] pair = NumberInputs.readDoublePair(latLngEditText, 0, 0);
        // The edited text is ignored. Every edit rebuilds the whole title from the current widget
        // values, including the check boxes.
        conditionActivity.setConditionName(locationCondition.buildDescription(conditionActivity, insideCheckBox.isChecked(), enteringCheckBox.isChecked(), exitingCheckBox.isChecked(), nameEditText.getText().toString(), pair[0], pair[1], NumberInputs.readDouble(radiusEditText, 0)));
    }
}
