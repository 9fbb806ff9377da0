/*
 * Ignores the cancel button click; AlertDialog buttons dismiss their dialog themselves.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
