/*
 * On a row tap, stores the tapped row's action as the pending selection. It then posts a refresh
 * 20 ms later, so the adapter redraws and the checkmark moves to the new row. Nothing is applied
 * to the node until OK.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;
import android.widget.CheckedTextView;

import ch.talnofen.pgam.androidautomagic.action.Action;

class ActionRowClickListener implements View.OnClickListener {
    final ActionListAdapter owner;
    final int position;
    final CheckedTextView textView;

    ActionRowClickListener(ActionListAdapter owner1, int pos, CheckedTextView textView1) {
        super();
        owner = owner1;
        position = pos;
        textView = textView1;
    }

    public void onClick(View v) {
        owner.selectedActions[0] = owner.actionList.get(position);
        // Refresh shortly afterwards so the checked marks follow the new selection.
        textView.postDelayed(new RefreshAdapterRunnable(ActionRowClickListener.this), 20);
    }
}
