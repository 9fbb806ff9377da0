/*
 * Runs when the dialog is cancelled instead of answered, and treats it like the cancel button: the
 * request ends as "cancel" with its default value.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class InputDialogActivity$5 implements DialogInterface.OnCancelListener {

    final InputDialogActivity activity;
    final FlowData request;

    InputDialogActivity$5(InputDialogActivity inputdialogactivity, FlowData flowdata) {
        activity = inputdialogactivity;
        request = flowdata;
    }

    public void onCancel(DialogInterface dialog) {
        activity.onDialogResult(dialog, request, "cancel", request.defaultValue);
    }
}
