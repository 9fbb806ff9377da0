/*
 * Handles the Cancel button of the task chooser by doing nothing, so the task filter text is left
 * as it was.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.DialogInterface;

class TaskSelectCancelListener implements DialogInterface.OnClickListener {
    final TaskFilterClickListener owner;

    TaskSelectCancelListener(TaskFilterClickListener o) {
        owner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
