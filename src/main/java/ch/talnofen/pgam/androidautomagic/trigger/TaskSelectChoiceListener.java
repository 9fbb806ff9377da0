/*
 * Records each tap in the task chooser into the check-state array shared with the OK listener. The
 * index which points into the sorted task name array.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.DialogInterface;

class TaskSelectChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final TaskFilterClickListener owner;

    final boolean[] taskNamesCheckedArray;

    TaskSelectChoiceListener(TaskFilterClickListener o, boolean[] p) {
        owner = o;
        taskNamesCheckedArray = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        taskNamesCheckedArray[which] = isChecked;
    }
}
