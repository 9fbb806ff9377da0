/*
 * Cancel button handler: ends the given request with operation "cancel" and the request's default
 * value, discarding any input typed or chosen.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class InputDialogActivity$4 implements DialogInterface.OnClickListener {

    final InputDialogActivity activity;
    final FlowData request;

    InputDialogActivity$4(InputDialogActivity inputdialogactivity, FlowData flowdata) {
        activity = inputdialogactivity;
        request = flowdata;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.onDialogResult(dialog, request, "cancel", request.defaultValue);
    }
}
