/*
 * Item handler for the package selection list. It takes no action; toggling checks is done by the
 * RowClickListener that each row view carries.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.DialogInterface;

class ItemListener implements DialogInterface.OnClickListener
{
    final PackageLoadTask task;

    ItemListener(PackageLoadTask task)
    {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
    }
}
