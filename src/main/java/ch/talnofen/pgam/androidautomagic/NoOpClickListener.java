/*
 * Does nothing on item clicks, since the picker's rows handle their own clicks.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
