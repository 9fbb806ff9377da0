/*
 * Handles the long-press menu, where index 0 is edit, 1 is copy and 2 is delete, matching the
 * order of menuItems in ActionRowLongClickListener. Edit and copy first apply the action to the
 * node and dismiss the picker. They then open ActionActivity with the action's display text; copy
 * also sets the "copy" flag. Delete opens the confirmation dialog and leaves the picker open.
 * owner.owner is the list adapter.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.content.Intent;

class ActionMenuClickListener implements DialogInterface.OnClickListener {
    final ActionRowLongClickListener owner;

    ActionMenuClickListener(ActionRowLongClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        switch (item) {
            case 0: {
                ActionDialogs.applySelection(owner.action, owner.owner.selectorCallback, owner.owner.service);
                owner.owner.dialogs[0].dismiss();
                Intent flowActivityIntent = new Intent(owner.owner.activity, ActionActivity.class);
                flowActivityIntent.putExtra("action.name", owner.action.getDisplayText());
                owner.owner.activity.startActivityForResult(flowActivityIntent, FlowListActivity.REQUEST_FLOW_IMPORT);
                break;
            }
            case 1: {
                ActionDialogs.applySelection(owner.action, owner.owner.selectorCallback, owner.owner.service);
                owner.owner.dialogs[0].dismiss();
                Intent flowActivityIntent = new Intent(owner.owner.activity, ActionActivity.class);
                flowActivityIntent.putExtra("action.name", owner.action.getDisplayText());
                flowActivityIntent.putExtra("copy", true);
                owner.owner.activity.startActivityForResult(flowActivityIntent, FlowListActivity.REQUEST_FLOW_IMPORT);
                break;
            }
            case 2: {
                ActionDialogs.showDeleteConfirmation(owner.adapter, owner.owner.activity, owner.owner.service, owner.action);
                break;
            }
        }
    }
}
