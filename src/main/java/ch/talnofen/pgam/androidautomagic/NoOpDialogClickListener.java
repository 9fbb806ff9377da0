package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

/**
 * Row taps are handled by listeners attached in the adapter, so the builder's list listener does
 * nothing.
 */
final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
