/*
 * The picker's New button collects the registry's localized action type names, leaving out the
 * name of DoNothingAction, and sorts them without regard to case. It shows them in a single-choice
 * dialog with no item preselected. The same array is passed to ActionTypeClickListener, so the
 * tapped index resolves to the shown name.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;

import java.util.ArrayList;
import java.util.Collections;

final class NewActionClickListener implements DialogInterface.OnClickListener {
    final FlowActivity activity;

    NewActionClickListener(FlowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<String> typeNamesList = new ArrayList<String>(ComponentRegistry.instance.getActionClassesByLocalizedName().keySet());
        // The name to drop is found through the reverse map, from class to localized name.
        typeNamesList.remove(ComponentRegistry.instance.getActionLocalizedNamesByClass().get(DoNothingAction.class));
        Collections.sort(typeNamesList, String.CASE_INSENSITIVE_ORDER);
        String[] typeNames = typeNamesList.toArray(new String[typeNamesList.size()]);

        AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
        builder2.setTitle(R.string.select_action_type_title);
        ListAdapter adapter2 = new ArrayAdapter<String>(activity, R.layout.component_type_list_row, R.id.name_text_view, typeNames);
        // -1 leaves every item unchecked at first.
        builder2.setSingleChoiceItems(adapter2, -1, new ActionTypeClickListener(this, typeNames));
        AlertDialog alert2 = builder2.create();
        alert2.show();
    }
}
