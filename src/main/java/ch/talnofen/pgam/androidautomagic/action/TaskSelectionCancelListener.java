/*
 * Cancel handler for the task dialog. It does nothing, so the dialog closes and the task filter
 * field keeps its text.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.DialogInterface;

class TaskSelectionCancelListener implements DialogInterface.OnClickListener {
    final TaskSelectionClickListener tscl;

    TaskSelectionCancelListener(TaskSelectionClickListener tscl) {
        this.tscl = tscl;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
