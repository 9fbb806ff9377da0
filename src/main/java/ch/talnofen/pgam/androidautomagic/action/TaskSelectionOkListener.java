/*
 * On OK, writes the ticked tasks into the filter field as one escaped line, keeping the dialog's
 * sorted order.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;

class TaskSelectionOkListener implements DialogInterface.OnClickListener {
    final TaskSelectionClickListener tscl;
    final boolean[] taskChecked;
    final String[] tasksArray;

    TaskSelectionOkListener(TaskSelectionClickListener tscl, boolean[] taskChecked, String[] tasksArray) {
        this.tscl = tscl;
        this.taskChecked = taskChecked;
        this.tasksArray = tasksArray;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ArrayList<String> selectedTasks = new ArrayList<String>();

        // Both arrays were built together, so each index names the same task in both.
        for (int taskIndex = 0; taskIndex < taskChecked.length; taskIndex++) {
            if (taskChecked[taskIndex]) {
                selectedTasks.add(tasksArray[taskIndex]);
            }
        }

        // The new text fires the field's text watcher, so the default action name is rebuilt from
        // it.
        tscl.taskFilterEditText.setText(CsvUtils.joinEscaped(selectedTasks));
    }
}
