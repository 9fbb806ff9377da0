/*
 * On OK, writes the ticked projects into the filter field as one escaped line, in the dialog's
 * sorted order.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;

class ProjectSelectionOkListener implements DialogInterface.OnClickListener {
    final ProjectSelectionClickListener pscl;
    final boolean[] projectChecked;
    final String[] projectsArray;

    ProjectSelectionOkListener(ProjectSelectionClickListener pscl, boolean[] projectChecked, String[] projectsArray) {
        this.pscl = pscl;
        this.projectChecked = projectChecked;
        this.projectsArray = projectsArray;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ArrayList<String> selectedProjects = new ArrayList<String>();

        // Both arrays were built together, so each index names the same project in both.
        for (int projectIndex = 0; projectIndex < projectChecked.length; projectIndex++) {
            if (projectChecked[projectIndex]) {
                selectedProjects.add(projectsArray[projectIndex]);
            }
        }

        // Setting the text fires the field's text watcher, which refreshes the default action
        // name.
        pscl.projectFilterEditText.setText(CsvUtils.joinEscaped(selectedProjects));
    }
}
