/*
 * Responds to the picker's New button with a list of condition types to create. Type names come
 * from the registry's localized-name map, minus the DoNothingCondition entry, sorted without
 * regard to case. The same array feeds both the list adapter and ConditionTypeClickListener, so a
 * clicked index maps back to the right name.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;

import java.util.ArrayList;
import java.util.Collections;

final class NewConditionClickListener implements DialogInterface.OnClickListener {
	final FlowActivity activity;

    NewConditionClickListener(FlowActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		ArrayList<String> conditionTypeNames = new ArrayList<String>(
                ComponentRegistry.instance.getConditionClassesByLocalizedName().keySet());
        // Keeps DoNothingCondition out of the choices. remove changes nothing if no name is
        // registered for it.
        conditionTypeNames
                .remove(ComponentRegistry.instance.getConditionLocalizedNamesByClass().get(DoNothingCondition.class));
		Collections.sort(conditionTypeNames, String.CASE_INSENSITIVE_ORDER);

		final String[] typeNames = conditionTypeNames.toArray(new String[conditionTypeNames.size()]);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.activity);
        alertBuilder.setTitle(R.string.select_condition_type_title);
        // Passing -1 leaves no item checked at first.
        alertBuilder.setSingleChoiceItems(
                new ArrayAdapter<String>(this.activity, R.layout.component_type_list_row, R.id.name_text_view,
                        typeNames), -1, new ConditionTypeClickListener(this, typeNames));
        alertBuilder.create().show();
	}
}
