/*
 * Opens a multi-choice dialog for picking the names in the task filter. Names come from the time
 * recorder's task content provider and are merged with those already typed in the edit text. They
 * are sorted case-insensitively, with the typed ones pre-checked. The choice listener and the OK
 * listener share one boolean array: the first updates it on each tap, and the second turns it back
 * into a CSV line in the edit text.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class TaskFilterClickListener implements View.OnClickListener {
    final TimeRecorderStartTrigger owner;

    final TriggerActivity activity;

    final EditText editText;

    TaskFilterClickListener(TimeRecorderStartTrigger o, TriggerActivity a, EditText e) {
        owner = o;
        activity = a;
        editText = e;
    }

    @Override
    public void onClick(View v) {
        // Names that differ only in case collapse into one entry. The first spelling added, which
        // is the provider's, is the one kept.
        final SortedSet<String> taskNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        final Uri uri = Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/task");
        final Cursor cursor = activity.managedQuery(uri, null, null, null, null);
        // If there is no cursor, only the typed task names are offered.
        if (cursor != null) {
            int titleColumnIndex = cursor.getColumnIndex("title");

            while (cursor.moveToNext()) {
                taskNames.add(cursor.getString(titleColumnIndex));
            }
        }

        final ArrayList<String> selectedTasks = CsvUtils.parseLine(editText.getText().toString().trim());

        final Set<String> selectedTasksSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (final String selectedTask : selectedTasks) {
            final String trimmedSelectedTask = selectedTask.trim();
            // Entries that are empty after trimming are dropped. Typed tasks unknown to the
            // provider are still listed and checked.
            if (!"".equals(trimmedSelectedTask)) {
                taskNames.add(trimmedSelectedTask);
                selectedTasksSet.add(trimmedSelectedTask);
            }
        }

        final String[] taskNamesArray = taskNames.toArray(new String[taskNames.size()]);
        final boolean[] taskNamesCheckedArray = new boolean[taskNamesArray.length];

        for (int i = 0; i < taskNamesCheckedArray.length; i++) {
            // The lookup is case-insensitive, so a typed "email" checks the provider entry
            // "Email".
            taskNamesCheckedArray[i] = selectedTasksSet.contains(taskNamesArray[i]);
        }

        // Cancel leaves the edit text untouched; only OK writes the selection back.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.select_task_title))
                .setMultiChoiceItems(taskNamesArray, taskNamesCheckedArray, new TaskSelectChoiceListener(this, taskNamesCheckedArray))
                .setCancelable(true).setNegativeButton(R.string.cancel, new TaskSelectCancelListener(this))
                .setPositiveButton(R.string.ok, new TaskSelectOkListener(this, taskNamesCheckedArray, taskNamesArray));
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
