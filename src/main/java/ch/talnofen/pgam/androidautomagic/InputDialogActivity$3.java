/*
 * OK button handler: ends the given request with operation "ok" and whatever the activity's result
 * field holds at the moment of the click.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class InputDialogActivity$3 implements DialogInterface.OnClickListener {

    final InputDialogActivity activity;
    final FlowData request;

    InputDialogActivity$3(InputDialogActivity inputdialogactivity, FlowData flowdata) {
        activity = inputdialogactivity;
        request = flowdata;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.onDialogResult(dialog, request, "ok", activity.result);
    }
}
