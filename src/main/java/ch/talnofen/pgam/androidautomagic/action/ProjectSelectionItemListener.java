/*
 * Records each tick or untick in the array shared with ProjectSelectionOkListener; i is the row's
 * position in the sorted project list the dialog shows.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.DialogInterface;

class ProjectSelectionItemListener implements DialogInterface.OnMultiChoiceClickListener {
    final ProjectSelectionClickListener pscl;
    final boolean[] projectChecked;

    ProjectSelectionItemListener(ProjectSelectionClickListener pscl, boolean[] projectChecked) {
        this.pscl = pscl;
        this.projectChecked = projectChecked;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
        projectChecked[i] = isChecked;
    }
}
