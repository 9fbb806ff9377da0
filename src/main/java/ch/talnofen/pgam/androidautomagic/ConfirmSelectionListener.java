/*
 * On OK, applies the shared pending selection to the node through applySelection, so a null or
 * since-deleted choice becomes the special action. The array is read at click time, so it includes
 * every row tap made after the dialog was built.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

final class ConfirmSelectionListener implements DialogInterface.OnClickListener {
    final Action[] actions;
    final ActionNode selectorCallback;
    final ActionManagerService service;

    ConfirmSelectionListener(Action[] actions, ActionNode callback, ActionManagerService service) {
        this.actions = actions;
        this.selectorCallback = callback;
        this.service = service;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionDialogs.applySelection(actions[0], selectorCallback, service);
    }
}
