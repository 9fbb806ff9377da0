/*
 * Handles OK in the package selection dialog. It gathers the package names of checked rows in the
 * dialog's sorted order and writes them into the text field as one escaped CSV line, replacing the
 * old text.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.DialogInterface;

import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;

class ConfirmListener implements DialogInterface.OnClickListener
{
    final PackageLoadTask task;
    final boolean[] checked;
    final ArrayList entries;

    ConfirmListener(PackageLoadTask task, boolean[] checked, ArrayList packageInfos)
    {
        this.task = task;
        this.checked = checked;
        this.entries = packageInfos;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        ArrayList packageNames = new ArrayList();
        // checked and entries are index-aligned, both built from the same sorted list. With
        // nothing checked, the field receives the join of an empty list.
        for (int j = 0; j < checked.length; j++)
        {
            if (checked[j])
            {
                packageNames.add(((PackageEntry) entries.get(j)).packageName);
            }
        }
        task.listener.text.setText(CsvUtils.joinEscaped(packageNames));
    }
}
