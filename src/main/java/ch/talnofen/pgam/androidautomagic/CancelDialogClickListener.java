/*
 * Cancel in the picker does nothing, so the pending selection is dropped and the node keeps its
 * action.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
