/*
 * Reacts to toggling the project filter check box. It enables or disables the project filter edit
 * text and its chooser button to match the box, then rebuilds the suggested trigger name from all
 * four filter widgets. The task widgets are held only so that the rebuilt name keeps its task
 * part.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;

class ProjectCheckListener implements CompoundButton.OnCheckedChangeListener {
    final TimeRecorderStartTrigger outer;

    final EditText projectFilterEditText;

    final CheckBox projectFilterEnabledCheckBox;

    final Button projectFilterButton;

    final TriggerActivity activity;

    final CheckBox taskFilterEnabledCheckBox;

    final EditText taskFilterEditText;

    ProjectCheckListener(TimeRecorderStartTrigger o, EditText p, CheckBox pe, Button b, TriggerActivity a, CheckBox t, EditText te) {
        outer = o;
        projectFilterEditText = p;
        projectFilterEnabledCheckBox = pe;
        projectFilterButton = b;
        activity = a;
        taskFilterEnabledCheckBox = t;
        taskFilterEditText = te;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A disabled field keeps its text, but buildTitle leaves that text out while the box is
        // clear.
        projectFilterEditText.setEnabled(projectFilterEnabledCheckBox.isChecked());
        projectFilterButton.setEnabled(projectFilterEnabledCheckBox.isChecked());
        // The name is rebuilt after the enabled states change, so the project part appears or
        // disappears as the box is toggled.
        activity.setDefaultName(outer.buildTitle(activity, projectFilterEnabledCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                taskFilterEnabledCheckBox.isChecked(), taskFilterEditText.getText().toString()));
    }
}
