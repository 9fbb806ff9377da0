/*
 * Mirrors each tick change into the array shared with TaskSelectionOkListener; which is the row's
 * position in the sorted task list.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.DialogInterface;

class TaskSelectionItemListener implements DialogInterface.OnMultiChoiceClickListener {
    final TaskSelectionClickListener tscl;
    final boolean[] taskChecked;

    TaskSelectionItemListener(TaskSelectionClickListener tscl, boolean[] taskChecked) {
        this.tscl = tscl;
        this.taskChecked = taskChecked;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        taskChecked[which] = isChecked;
    }
}
