/*
 * Keeps the condition's title in step with the form whenever the inside, entering or exiting check
 * box is toggled. It rebuilds the title from every related widget, not only the box that changed.
 * LocationCondition.initView creates one instance and attaches it to all three boxes, and
 * LocationTextWatcher does the same job for text edits.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;

class LocationCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final EditText latLngEditText;
    private final ConditionActivity conditionActivity;
    private final CheckBox insideCheckBox;
    private final CheckBox enteringCheckBox;
    private final CheckBox exitingCheckBox;
    private final EditText nameEditText;
    private final EditText radiusEditText;
    private final LocationCondition locationCondition;

    LocationCheckedListener(LocationCondition locationCondition, EditText latLngEditText, ConditionActivity conditionActivity, CheckBox insideCheckBox, CheckBox enteringCheckBox, CheckBox exitingCheckBox, EditText nameEditText, EditText radiusEditText) {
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
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The field holds "latitude,longitude" as initView writes it, so pair[0] is the latitude
        // and pair[1] the longitude, with 0 and 0 passed as fallbacks.
        double[] pair = NumberInputs.readDoublePair(latLngEditText, 0, 0);
        // The button and its checked value are ignored. Toggling any box gives the same title a
        // full refresh of the form would give.
        conditionActivity.setConditionName(locationCondition.buildDescription(conditionActivity, insideCheckBox.isChecked(), enteringCheckBox.isChecked(), exitingCheckBox.isChecked(), nameEditText.getText().toString(), pair[0], pair[1], NumberInputs.readDouble(radiusEditText, 0)));
    }
}
