/*
 * A choice listener that stores the tapped entry of the given list as the activity's result; the
 * tapped index must match the order of the listed items.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

import java.util.ArrayList;

class InputDialogActivity$2
        implements android.content.DialogInterface.OnClickListener {

    final InputDialogActivity activity;
    final ArrayList choices;

    InputDialogActivity$2(InputDialogActivity inputdialogactivity, ArrayList arraylist) {
        activity = inputdialogactivity;
        choices = arraylist;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        activity.result = choices.get(i);
    }
}
