/*
 * When OK is pressed, writes the projects checked in the chooser back into the project filter edit
 * text as one CSV line.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;

class ProjectSelectOkListener implements DialogInterface.OnClickListener {
    final ProjectFilterClickListener owner;

    final boolean[] projectNamesCheckedArray;

    final String[] projectNamesArray;

    ProjectSelectOkListener(ProjectFilterClickListener o, boolean[] p, String[] a) {
        owner = o;
        projectNamesCheckedArray = p;
        projectNamesArray = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        final ArrayList<String> selectedProjects = new ArrayList<String>();
        // The loop walks the arrays in their sorted order, so checked names come out
        // alphabetically, ignoring case. With nothing checked, joinLine receives an empty list.
        for (int i = 0; i < projectNamesCheckedArray.length; i++) {
            if (projectNamesCheckedArray[i]) {
                selectedProjects.add(projectNamesArray[i]);
            }
        }
        // Setting the text fires the FilterTextWatcher that showTriggerInfo registered, which
        // refreshes the suggested name.
        owner.editText.setText(CsvUtils.joinLine(selectedProjects));
    }
}
