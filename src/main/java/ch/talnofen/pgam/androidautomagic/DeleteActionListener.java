/*
 * On confirming a delete, removes the action from the service and then from the adapter. Removing
 * it from the adapter drops its row from the open picker; a pending selection of that action later
 * falls back in applySelection.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

final class DeleteActionListener implements DialogInterface.OnClickListener {
    final ActionManagerService service;
    final Action action;
    final ArrayAdapter<Action> adapter;


    DeleteActionListener(ActionManagerService service, Action action, ArrayAdapter<Action> adapter) {
        this.service = service;
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        service.removeAction(action);
        adapter.remove(action);
    }
}
