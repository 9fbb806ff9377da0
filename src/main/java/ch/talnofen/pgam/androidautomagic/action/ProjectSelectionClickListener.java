/*
 * Opens a multi-choice dialog of project titles when the project selection button is clicked. The
 * list merges titles from the time tracker's content provider with the names already typed in the
 * filter field, sorted and deduplicated without regard to case, and the typed names start out
 * ticked. The ticked state lives in one array shared with the item and OK listeners, which write
 * the choice back to the field.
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

class ProjectSelectionClickListener implements View.OnClickListener {

    final BaseAction action;
    final ActionActivity activity;
    final EditText projectFilterEditText;

    ProjectSelectionClickListener(BaseAction action, ActionActivity activity, EditText projectFilterEditText) {
        this.action = action;
        this.activity = activity;
        this.projectFilterEditText = projectFilterEditText;
    }

    @Override
    public void onClick(View view) {

        // Case-insensitive ordering both sorts the list and merges names that differ only in case,
        // keeping the first spelling added.
        Set<String> projectsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        Cursor projectCursor = activity.managedQuery(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/project"), null, null, null, null);
        // Without a cursor, the dialog lists only the names typed in the field.
        if (projectCursor != null) {
            int projectTitleColumnIndex = projectCursor.getColumnIndex("title");
            while (projectCursor.moveToNext()) {
                projectsSet.add(projectCursor.getString(projectTitleColumnIndex));
            }
        }

        // Example: if the provider returns "beta" and the field holds "BETA", the list shows
        // "beta" once and ticked, because the lookup below also ignores case.
        String userSelectedProjects = projectFilterEditText.getText().toString().trim();
        ArrayList<String> userSelectedProjectsArray = CsvUtils.parseEscapedLine(userSelectedProjects);
        Set<String> userSelectedProjectsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (String currentProject : userSelectedProjectsArray) {
            String trimmedProject = currentProject.trim();
            // Blank entries are dropped, so they appear neither in the list nor as ticks.
            if (!"".equals(trimmedProject)) {
                projectsSet.add(trimmedProject);
                userSelectedProjectsSet.add(trimmedProject);
            }
        }

        final String[] projectsArray = projectsSet.toArray(new String[projectsSet.size()]);

        // Built fresh on each click, so ticks made in a cancelled dialog are gone the next time.
        final boolean[] projectChecked = new boolean[projectsArray.length];

        for (int projectIndex = 0; projectIndex < projectChecked.length; projectIndex++) {
            projectChecked[projectIndex] = userSelectedProjectsSet.contains(projectsArray[projectIndex]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getResources().getString(R.string.select_project_title)).setMultiChoiceItems(projectsArray, projectChecked, new ProjectSelectionItemListener(this,
                projectChecked)).setCancelable(true).setNegativeButton(R.string.cancel, new ProjectSelectionCancelListener(this)).setPositiveButton(R.string.ok,
                new ProjectSelectionOkListener(this, projectChecked, projectsArray));

        AlertDialog alert = builder.create();
        alert.show();

    }
}
