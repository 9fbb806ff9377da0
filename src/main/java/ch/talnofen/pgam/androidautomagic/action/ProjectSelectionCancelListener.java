/*
 * Cancel handler for the project dialog. It does nothing, so the dialog closes and the filter
 * field keeps its text.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.DialogInterface;

class ProjectSelectionCancelListener implements DialogInterface.OnClickListener {
    final ProjectSelectionClickListener pscl;

    ProjectSelectionCancelListener(ProjectSelectionClickListener pscl) {
        this.pscl = pscl;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
