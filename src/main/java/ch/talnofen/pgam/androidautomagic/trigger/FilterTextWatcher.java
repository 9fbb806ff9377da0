/*
 * Recomputes the trigger's suggested name whenever either filter text field changes. It reads both
 * check boxes and both edit texts and passes them to buildTitle of the owning trigger. One
 * instance is registered on both edit texts, which is why it holds all four widgets.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

class FilterTextWatcher extends SimpleTextWatcher {
    final TimeRecorderStartTrigger outer;

    final TriggerActivity activity;

    final CheckBox projectFilterEnabledCheckBox;

    final EditText projectFilterEditText;

    final CheckBox taskFilterEnabledCheckBox;

    final EditText taskFilterEditText;

    FilterTextWatcher(TimeRecorderStartTrigger o, TriggerActivity a, CheckBox p, EditText pe, CheckBox t, EditText te) {
        outer = o;
        activity = a;
        projectFilterEnabledCheckBox = p;
        projectFilterEditText = pe;
        taskFilterEnabledCheckBox = t;
        taskFilterEditText = te;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The Editable argument is ignored and the widgets are read instead, so the name always
        // reflects both fields together.
        activity.setDefaultName(outer.buildTitle(activity, projectFilterEnabledCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterEnabledCheckBox.isChecked(), taskFilterEditText.getText().toString()));
    }
}
