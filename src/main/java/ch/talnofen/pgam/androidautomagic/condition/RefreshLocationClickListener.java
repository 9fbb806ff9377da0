/*
 * Reverse-geocodes the coordinates currently typed in the form and puts the resulting address into
 * the location name field when the refresh button is pressed.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.util.AddressHelper;
import ch.talnofen.pgam.androidautomagic.util.DoubleUtils;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;

class RefreshLocationClickListener implements View.OnClickListener {

    private final EditText latLngEditText;
    private final ConditionActivity conditionActivity;
    private final EditText nameEditText;
    private final LocationCondition locationCondition;

    RefreshLocationClickListener(LocationCondition locationCondition, EditText latLngEditText, ConditionActivity conditionActivity, EditText nameEditText) {
        this.locationCondition = locationCondition;
        this.latLngEditText = latLngEditText;
        this.conditionActivity = conditionActivity;
        this.nameEditText = nameEditText;
    }

    @Override
    public void onClick(View view) {
        double[] latLng = NumberInputs.readDoublePair(latLngEditText, 0, 0);
        // Both coordinates must be clearly nonzero. For example, "47.3,0.0" does nothing, and so
        // does a reading that falls back to the 0 defaults.
        if (!DoubleUtils.isApproximatelyZero(latLng[0]) && !DoubleUtils.isApproximatelyZero(latLng[1])) {
            // set the current location name
            AddressHelper.reverseGeocodeInto(conditionActivity, nameEditText, latLng[0], latLng[1]);
        }
    }
}
