/*
 * Keeps the activity's default action name in step with the filter fields. After any edit to a
 * field it is attached to, it rebuilds the name from the current state of both check boxes and
 * both filter fields.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

class FilterTextWatcher extends SimpleTextWatcher {

    final GleeoStopRecordingAction action;
    final ActionActivity activity;
    final CheckBox allProjectsCheckBox;
    final EditText projectFilterEditText;
    final CheckBox allTasksCheckBox;
    final EditText taskFilterEditText;

    FilterTextWatcher(GleeoStopRecordingAction action, ActionActivity activity, CheckBox allProjectsCheckBox, EditText projectFilterEditText, CheckBox allTasksCheckBox, EditText taskFilterEditText) {
        this.action = action;
        this.activity = activity;
        this.allProjectsCheckBox = allProjectsCheckBox;
        this.projectFilterEditText = projectFilterEditText;
        this.allTasksCheckBox = allTasksCheckBox;
        this.taskFilterEditText = taskFilterEditText;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reads all four widgets rather than only the edited one, because the name depends on the
        // project and task settings together.
        activity.setDefaultName(action.buildName(activity, allProjectsCheckBox.isChecked(), projectFilterEditText.getText().toString(), allTasksCheckBox.isChecked(), taskFilterEditText.getText().toString()));
    }
}
