/*
 * A text watcher that copies the edited text into the activity's result field after every change,
 * so OK reports the latest input.
 */
package ch.talnofen.pgam.androidautomagic;

import android.text.Editable;

import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

class InputDialogActivity$1 extends SimpleTextWatcher {

    final InputDialogActivity activity;

    InputDialogActivity$1(InputDialogActivity inputdialogactivity) {
        activity = inputdialogactivity;
    }

    public void afterTextChanged(Editable editable) {
        activity.result = editable.toString();
    }
}
