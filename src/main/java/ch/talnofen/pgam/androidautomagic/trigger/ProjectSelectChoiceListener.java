/*
 * Records each tap in the project chooser into the check-state array shared with the OK listener.
 * The index which points into the sorted name array.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.DialogInterface;

class ProjectSelectChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final ProjectFilterClickListener owner;

    final boolean[] projectNamesCheckedArray;

    ProjectSelectChoiceListener(ProjectFilterClickListener o, boolean[] p) {
        owner = o;
        projectNamesCheckedArray = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        projectNamesCheckedArray[which] = isChecked;
    }
}
