/*
 * Toggles one row's checked flag in the adapter's shared array and schedules a redraw instead of
 * changing the view directly.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.view.View;
import android.widget.CheckedTextView;

class RowClickListener implements View.OnClickListener
{
    final PackageListAdapter adapter;
    final int index;
    final CheckedTextView view;

    RowClickListener(PackageListAdapter adapter, int index, CheckedTextView view)
    {
        this.adapter = adapter;
        this.index = index;
        this.view = view;
    }

    @Override
    public void onClick(View view)
    {
        adapter.checked[index] = !adapter.checked[index];

        // The redraw is posted through the row view to run 20 ms later, after this click handling
        // has returned.
        this.view.postDelayed(new RowRedrawTask(this), 20);
    }
}
