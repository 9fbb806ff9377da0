/*
 * Ignores the cancel click on the delete dialog; AlertDialog dismisses itself.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
