/*
 * Applies the picker's current choice to the condition node when the OK button is pressed.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

final class ConditionConfirmSelectionListener implements DialogInterface.OnClickListener {
	/**
	 * This is a shared one-element holder that row clicks overwrite, so slot 0 holds the latest
	 * choice at the moment OK is pressed.
	 */
	final Condition[] selection;

	final ConditionNode target;

    final ActionManagerService service;

    ConditionConfirmSelectionListener(Condition[] selection, ConditionNode target, ActionManagerService service) {
		this.selection = selection;
		this.target = target;
        this.service = service;
    }

	public void onClick(DialogInterface dialog, int which) {
        ConditionPicker.applyCondition(this.selection[0], this.target, this.service);
	}
}
