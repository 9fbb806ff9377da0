/*
 * After a type is picked, maps the chosen localized name back to its action class through the
 * registry. It then starts ActionActivity with that class name as preselectedActionType. item
 * indexes typeNames, the same array the type dialog's adapter shows, so a position always matches
 * its label.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.content.Intent;

import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;

class ActionTypeClickListener implements DialogInterface.OnClickListener {
    final String[] typeNames;

    final NewActionClickListener owner;

    ActionTypeClickListener(NewActionClickListener owner, String[] typeNames) {
        this.owner = owner;
        this.typeNames = typeNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        Intent flowActivityIntent = new Intent(owner.activity, ActionActivity.class);
        flowActivityIntent.putExtra("preselectedActionType", ComponentRegistry.instance.getActionClassesByLocalizedName().get(typeNames[item]).getName());
        owner.activity.startActivityForResult(flowActivityIntent, FlowListActivity.REQUEST_FLOW_IMPORT);
        dialog.dismiss();
    }
}
