/*
 * Cancel in the delete confirmation does nothing, so the action and its row are kept.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
