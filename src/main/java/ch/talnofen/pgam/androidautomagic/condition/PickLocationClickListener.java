/*
 * Opens LocationPickerActivity seeded with the coordinates and radius currently typed in the form
 * and waits for its result. LocationCondition.onActivityResult handles the reply under the same
 * request code 123 and writes the picked values back into the form.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.LocationPickerActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;

class PickLocationClickListener implements View.OnClickListener {

    private final ConditionActivity conditionActivity;
    private final EditText latLngEditText;
    private final EditText radiusEditText;
    private final LocationCondition locationCondition;

    PickLocationClickListener(LocationCondition locationCondition, ConditionActivity conditionActivity, EditText latLngEditText, EditText radiusEditText) {
        this.locationCondition = locationCondition;
        this.conditionActivity = conditionActivity;
        this.latLngEditText = latLngEditText;
        this.radiusEditText = radiusEditText;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(conditionActivity, LocationPickerActivity.class);
        // Coordinates come from the "lat,lng" field, and the radius from its own field, each with
        // 0 fallbacks.
        double[] latLng = NumberInputs.readDoublePair(latLngEditText, 0, 0);
        intent.putExtra("latitude", latLng[0]);
        intent.putExtra("longitude", latLng[1]);
        intent.putExtra("radius", NumberInputs.readDouble(radiusEditText, 0));
        // These match the 1/2 and 2 multipliers that LocationCondition.execute applies to the fix
        // accuracy once the previous side is outside or inside.
        intent.putExtra("innerFactor", 0.5f);
        intent.putExtra("outerFactor", 2.0f);
        conditionActivity.startActivityForResult(intent, 123);
    }
}
