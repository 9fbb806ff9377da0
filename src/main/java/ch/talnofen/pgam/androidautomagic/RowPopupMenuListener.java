/*
 * Carries out the long-press menu choice for one condition row. Edit and copy first apply the
 * condition to the target node and close the picker. They then open ConditionActivity for the
 * condition by its display name, and copy also sets a flag. Delete goes through the confirmation
 * dialog and leaves the picker open.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.content.Intent;

class RowPopupMenuListener implements DialogInterface.OnClickListener {
	final RowLongClickListener owner;

    RowPopupMenuListener(RowLongClickListener owner) {
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
        switch (which) {
			case 0: {
                ConditionPicker.applyCondition(this.owner.condition, this.owner.adapter.target, this.owner.adapter.service);
                // The picker is reached through the holder, which is filled once the builder has
                // created the dialog.
                this.owner.adapter.dialogs[0].dismiss();
                Intent intent = new Intent(this.owner.adapter.activity, ConditionActivity.class);
                intent.putExtra("condition.name", this.owner.condition.getDisplayText());
                this.owner.adapter.activity.startActivityForResult(intent, FlowListActivity.MENU_PREFERENCES);
                break;
            }
			case 1: {
                ConditionPicker.applyCondition(this.owner.condition, this.owner.adapter.target, this.owner.adapter.service);
                this.owner.adapter.dialogs[0].dismiss();
                Intent intent = new Intent(this.owner.adapter.activity, ConditionActivity.class);
                intent.putExtra("condition.name", this.owner.condition.getDisplayText());
                intent.putExtra("copy", true);
                this.owner.adapter.activity.startActivityForResult(intent, FlowListActivity.MENU_PREFERENCES);
                break;
            }
			// Index 2 is the third menu entry. Any other index falls through and is ignored.
			case 2:
                ConditionPicker.confirmDeleteCondition(this.owner.listAdapter, this.owner.adapter.activity, this.owner.adapter.service, this.owner.condition);
				break;
		}
	}
}
