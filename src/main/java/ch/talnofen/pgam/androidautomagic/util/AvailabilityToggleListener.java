/*
 * Swaps what a shared list adapter holds when a check box toggles. The checked state shows the
 * available names and the unchecked state shows all names.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import java.util.TreeSet;

final class AvailabilityToggleListener implements CompoundButton.OnCheckedChangeListener
{
    final ArrayAdapter adapter;
    final TreeSet availableNames;
    final TreeSet allNames;

    AvailabilityToggleListener(ArrayAdapter adapter, TreeSet availableNames, TreeSet allNames)
    {
        this.adapter = adapter;
        this.availableNames = availableNames;
        this.allNames = allNames;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        if (b)
        {
            // Clearing first keeps entries of the two sets from mixing. Each set is a TreeSet, so
            // names are added in its sorted order.
            adapter.clear();
            for (String availableName : (TreeSet<String>) availableNames)
            {
                adapter.add(availableName);
            }
        }
        else
        {
            adapter.clear();
            for (String allName : (TreeSet<String>) allNames)
            {
                adapter.add(allName);
            }
        }
    }
}
