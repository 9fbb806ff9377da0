/*
 * Mirror of the projects listener for the "all tasks" box. It enables the task filter field and
 * selection button only while the box is unchecked, then rebuilds the default action name from
 * both boxes and both filter fields. This is why it also holds the project widgets.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;

class StopAllTasksCheckListener implements CompoundButton.OnCheckedChangeListener {

    final GleeoStopRecordingAction action;
    final EditText taskFilterEditText;
    final CheckBox allTasksCheckBox;
    final Button taskSelectionButton;
    final ActionActivity activity;
    final CheckBox allProjectsCheckBox;
    final EditText projectFilterEditText;

    StopAllTasksCheckListener(GleeoStopRecordingAction action, EditText taskFilterEditText, CheckBox allTasksCheckBox, Button taskSelectionButton, ActionActivity activity, CheckBox allProjectsCheckBox, EditText projectFilterEditText) {
        this.action = action;
        this.taskFilterEditText = taskFilterEditText;
        this.allTasksCheckBox = allTasksCheckBox;
        this.taskSelectionButton = taskSelectionButton;
        this.activity = activity;
        this.allProjectsCheckBox = allProjectsCheckBox;
        this.projectFilterEditText = projectFilterEditText;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        taskFilterEditText.setEnabled(!allTasksCheckBox.isChecked());
        taskSelectionButton.setEnabled(!allTasksCheckBox.isChecked());
        // Disabling the field keeps its text, so re-enabling it restores that task filter in the
        // name.
        activity.setDefaultName(action.buildName(activity, allProjectsCheckBox.isChecked(), projectFilterEditText.getText().toString(), allTasksCheckBox.isChecked(), taskFilterEditText.getText().toString()));
    }
}
