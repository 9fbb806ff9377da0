/*
 * Opens a multi-choice dialog of task titles when the task selection button is clicked, working
 * like the project version. Titles from the time tracker's task content provider are merged with
 * the names typed in the filter field, sorted and deduplicated ignoring case, and the typed names
 * start out ticked. The ticked state sits in one array shared with the item and OK listeners,
 * which write the choice back to the field.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

class TaskSelectionClickListener implements View.OnClickListener {

    final GleeoStopRecordingAction action;
    final ActionActivity activity;
    final EditText taskFilterEditText;

    TaskSelectionClickListener(GleeoStopRecordingAction action, ActionActivity activity, EditText taskFilterEditText) {
        this.action = action;
        this.activity = activity;
        this.taskFilterEditText = taskFilterEditText;
    }

    @Override
    public void onClick(View view) {

        // Because case is ignored, "Email" and "email" collapse into one entry, and the first
        // spelling added is kept.
        Set<String> tasksSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        Cursor taskCursor = activity.managedQuery(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/task"), null, null, null, null);
        // A null cursor leaves only the typed tasks in the list.
        if (taskCursor != null) {
            int taskTitleColumnIndex = taskCursor.getColumnIndex("title");
            while (taskCursor.moveToNext()) {
                tasksSet.add(taskCursor.getString(taskTitleColumnIndex));
            }
        }

        String userSelectedTasks = taskFilterEditText.getText().toString().trim();
        ArrayList<String> userSelectedTasksArray = CsvUtils.parseEscapedLine(userSelectedTasks);
        Set<String> userSelectedTasksSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (String currentTask : userSelectedTasksArray) {
            String trimmedTask = currentTask.trim();
            // Entries that are empty after trimming are skipped, so they neither appear in the
            // list nor get ticked.
            if (!"".equals(trimmedTask)) {
                tasksSet.add(trimmedTask);
                userSelectedTasksSet.add(trimmedTask);
            }
        }

        final String[] tasksArray = tasksSet.toArray(new String[tasksSet.size()]);

        // A fresh array on each click means ticks made before a cancel are not kept.
        final boolean[] taskChecked = new boolean[tasksArray.length];

        for (int projectIndex = 0; projectIndex < taskChecked.length; projectIndex++) {
            taskChecked[projectIndex] = userSelectedTasksSet.contains(tasksArray[projectIndex]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getResources().getString(R.string.select_task_title)).setMultiChoiceItems(tasksArray, taskChecked, new TaskSelectionItemListener(this,
                taskChecked)).setCancelable(true).setNegativeButton(R.string.cancel, new TaskSelectionCancelListener(this)).setPositiveButton(R.string.ok,
                new TaskSelectionOkListener(this, taskChecked, tasksArray));

        AlertDialog alert = builder.create();
        alert.show();

    }
}
