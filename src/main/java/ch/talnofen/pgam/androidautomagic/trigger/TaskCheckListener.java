/*
 * Reacts to toggling the task filter check box. It enables or disables the task filter edit text
 * and its chooser button, then rebuilds the suggested name from all four filter widgets. The
 * project widgets are held only so that the rebuilt name keeps its project part.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;

class TaskCheckListener implements CompoundButton.OnCheckedChangeListener {
    final TimeRecorderStartTrigger outer;

    final EditText taskFilterEditText;

    final CheckBox taskFilterEnabledCheckBox;

    final Button taskFilterButton;

    final TriggerActivity activity;

    final CheckBox projectFilterEnabledCheckBox;

    final EditText projectFilterEditText;

    /**
     * The constructor's parameter order starts with the task widgets, followed by the project
     * check box and then the project edit text.
     */
    TaskCheckListener(TimeRecorderStartTrigger o, EditText p, CheckBox pe, Button b, TriggerActivity a, CheckBox t, EditText te) {
        outer = o;
        taskFilterEditText = p;
        taskFilterEnabledCheckBox = pe;
        taskFilterButton = b;
        activity = a;
        projectFilterEnabledCheckBox = t;
        projectFilterEditText = te;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A disabled field keeps its text, but buildTitle leaves that text out while the box is
        // clear.
        taskFilterEditText.setEnabled(taskFilterEnabledCheckBox.isChecked());
        taskFilterButton.setEnabled(taskFilterEnabledCheckBox.isChecked());
        // The name is rebuilt after the enabled states change, so the task part appears or
        // disappears as the box is toggled.
        activity.setDefaultName(outer.buildTitle(activity, projectFilterEnabledCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                taskFilterEnabledCheckBox.isChecked(), taskFilterEditText.getText().toString()));
    }
}
