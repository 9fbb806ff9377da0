/*
 * When OK is pressed, writes the tasks checked in the chooser back into the task filter edit text
 * as one CSV line.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;

class TaskSelectOkListener implements DialogInterface.OnClickListener {
    final TaskFilterClickListener owner;

    final boolean[] taskNamesCheckedArray;

    final String[] taskNamesArray;

    TaskSelectOkListener(TaskFilterClickListener o, boolean[] p, String[] a) {
        owner = o;
        taskNamesCheckedArray = p;
        taskNamesArray = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        final ArrayList<String> selectedTasks = new ArrayList<String>();
        // Checked names are collected in the sorted dialog order. With none checked, joinLine gets
        // an empty list.
        for (int i = 0; i < taskNamesCheckedArray.length; i++) {
            if (taskNamesCheckedArray[i]) {
                selectedTasks.add(taskNamesArray[i]);
            }
        }
        // The new text triggers the shared FilterTextWatcher, which updates the suggested name.
        owner.editText.setText(CsvUtils.joinLine(selectedTasks));
    }
}
