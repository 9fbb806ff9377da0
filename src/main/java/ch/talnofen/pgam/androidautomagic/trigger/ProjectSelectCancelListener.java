/*
 * Handles the Cancel button of the project chooser by doing nothing, so the filter text keeps its
 * previous value.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.DialogInterface;

class ProjectSelectCancelListener implements DialogInterface.OnClickListener {
    final ProjectFilterClickListener owner;

    ProjectSelectCancelListener(ProjectFilterClickListener o) {
        owner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
