/*
 * Opens the condition editor for the type chosen in the new-condition dialog. The clicked index
 * picks a localized name from typeNames, and the registry maps that name to a condition class. The
 * class name goes into the intent as the preselected type, and then the chooser closes.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.content.Intent;

import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;

class ConditionTypeClickListener implements DialogInterface.OnClickListener {
	final NewConditionClickListener owner;

	final String[] typeNames;

	ConditionTypeClickListener(NewConditionClickListener owner, String[] typeNames) {
		this.owner = owner;
		this.typeNames = typeNames;
	}

	public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.owner.activity, ConditionActivity.class);
        intent.putExtra("preselectedConditionType",
                ComponentRegistry.instance.getConditionClassesByLocalizedName().get(this.typeNames[which])
                        .getName());
        this.owner.activity.startActivityForResult(intent, FlowListActivity.MENU_PREFERENCES);
		dialog.dismiss();
	}
}
