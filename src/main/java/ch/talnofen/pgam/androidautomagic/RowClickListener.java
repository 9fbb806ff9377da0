/*
 * Makes the clicked row the picker's selection by writing it into the shared slot. It then posts a
 * redraw about 20 ms later, so every visible row's checked state is recomputed.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;
import android.widget.CheckedTextView;

class RowClickListener implements View.OnClickListener {
    final ConditionListAdapter adapter;

	final int position;

    final CheckedTextView checkedView;

    RowClickListener(ConditionListAdapter adapter, int position, CheckedTextView checkedView) {
        this.adapter = adapter;
		this.position = position;
        this.checkedView = checkedView;
    }

    public void onClick(View v) {
        this.adapter.selection[0] = this.adapter.conditions.get(this.position);
        this.checkedView.postDelayed(new NotifyAdapterRunnable(this), 20);
    }
}
