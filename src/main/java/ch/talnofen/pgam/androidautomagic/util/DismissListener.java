/*
 * Button handler that does nothing, so the button only closes the dialog; the AlertDialog closes
 * itself after the click.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener
{
    DismissListener()
    {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
    }
}
