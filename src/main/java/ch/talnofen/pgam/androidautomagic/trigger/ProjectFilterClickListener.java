/*
 * Opens a multi-choice dialog for picking the names in the project filter. Names come from the
 * time recorder's project content provider and are merged with those already typed in the edit
 * text. They are sorted case-insensitively, and the typed ones are shown pre-checked. One boolean
 * array holds the check state: the choice listener updates it on each tap, and the OK listener
 * reads it to write the chosen names back as a CSV line.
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

class ProjectFilterClickListener implements View.OnClickListener {
    final TimeRecorderStartTrigger owner;

    final TriggerActivity activity;

    final EditText editText;

    ProjectFilterClickListener(TimeRecorderStartTrigger o, TriggerActivity a, EditText e) {
        owner = o;
        activity = a;
        editText = e;
    }

    @Override
    public void onClick(View v) {
        // With case-insensitive ordering, names that differ only in case become one entry. TreeSet
        // keeps the first spelling added, so a provider title wins over a typed variant.
        final SortedSet<String> projectNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        final Uri uri = Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/project");
        final Cursor cursor = activity.managedQuery(uri, null, null, null, null);
        // If there is no cursor, the dialog lists only the names already in the edit text.
        if (cursor != null) {
            int titleColumnIndex = cursor.getColumnIndex("title");

            while (cursor.moveToNext()) {
                projectNames.add(cursor.getString(titleColumnIndex));
            }
        }

        final ArrayList<String> selectedProjects = CsvUtils.parseLine(editText.getText().toString().trim());

        final Set<String> selectedProjectsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (final String selectedProject : selectedProjects) {
            final String trimmedSelectedProject = selectedProject.trim();
            // Entries that are empty after trimming are skipped. Typed names that the provider
            // lacks are still added, so they stay visible and checked.
            if (!"".equals(trimmedSelectedProject)) {
                projectNames.add(trimmedSelectedProject);
                selectedProjectsSet.add(trimmedSelectedProject);
            }
        }

        final String[] projectNamesArray = projectNames.toArray(new String[projectNames.size()]);
        final boolean[] projectNamesCheckedArray = new boolean[projectNamesArray.length];

        for (int i = 0; i < projectNamesCheckedArray.length; i++) {
            // The lookup is case-insensitive: a typed "work" checks the provider entry "Work".
            projectNamesCheckedArray[i] = selectedProjectsSet.contains(projectNamesArray[i]);
        }

        // The same checked array goes to the choice listener and the OK listener, with indexes
        // matching projectNamesArray.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.select_project_title))
                .setMultiChoiceItems(projectNamesArray, projectNamesCheckedArray, new ProjectSelectChoiceListener(this, projectNamesCheckedArray))
                .setCancelable(true).setNegativeButton(R.string.cancel, new ProjectSelectCancelListener(this))
                .setPositiveButton(R.string.ok, new ProjectSelectOkListener(this, projectNamesCheckedArray, projectNamesArray));
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
