/*
 * Negative-button handler of the package selection dialog. It takes no action, so the text field
 * keeps its content while the dialog closes.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener
{
    final PackageLoadTask task;

    CancelListener(PackageLoadTask task)
    {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
    }
}
