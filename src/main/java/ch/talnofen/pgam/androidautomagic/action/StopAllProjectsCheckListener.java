/*
 * Reacts to the "all projects" box. It enables the project filter field and selection button only
 * while the box is unchecked, then rebuilds the default action name from both boxes and both
 * filter fields. It also holds the task widgets because the name covers both filters.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;

class StopAllProjectsCheckListener implements CompoundButton.OnCheckedChangeListener {

    final GleeoStopRecordingAction action;
    final EditText projectFilterEditText;
    final CheckBox allProjectsCheckBox;
    final Button projectSelectionButton;
    final ActionActivity activity;
    final CheckBox allTasksCheckBox;
    final EditText taskFilterEditText;

    StopAllProjectsCheckListener(GleeoStopRecordingAction action, EditText projectFilterEditText, CheckBox allProjectsCheckBox, Button projectSelectionButton, ActionActivity activity, CheckBox allTasksCheckBox, EditText taskFilterEditText) {
        this.action = action;
        this.projectFilterEditText = projectFilterEditText;
        this.allProjectsCheckBox = allProjectsCheckBox;
        this.projectSelectionButton = projectSelectionButton;
        this.activity = activity;
        this.allTasksCheckBox = allTasksCheckBox;
        this.taskFilterEditText = taskFilterEditText;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        projectFilterEditText.setEnabled(!allProjectsCheckBox.isChecked());
        projectSelectionButton.setEnabled(!allProjectsCheckBox.isChecked());
        // The filter text survives while the field is disabled, so unchecking the box again brings
        // the earlier project filter back into the name.
        activity.setDefaultName(action.buildName(activity, allProjectsCheckBox.isChecked(), projectFilterEditText.getText().toString(), allTasksCheckBox.isChecked(), taskFilterEditText.getText().toString()));
    }
}
