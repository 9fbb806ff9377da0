/*
 * Opens an edit, copy and delete menu for a long-pressed condition row. For DoNothingCondition
 * rows it returns false instead, so the long press is not consumed.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;

class RowLongClickListener implements View.OnLongClickListener {
    final ConditionListAdapter adapter;

    final Condition condition;

    /**
     * getView passes the same ConditionListAdapter here as in adapter; the delete path uses it to
     * drop the row.
     */
    final ArrayAdapter listAdapter;

    RowLongClickListener(ConditionListAdapter adapter, Condition condition, ArrayAdapter listAdapter) {
        this.adapter = adapter;
        this.condition = condition;
        this.listAdapter = listAdapter;
    }

    public boolean onLongClick(View v) {
        boolean consumed = true;
        if (!(this.condition instanceof DoNothingCondition)) {
            // The menu order is edit, copy, delete. RowPopupMenuListener switches on these
            // indices, so the two must stay in step.
            String[] items = {this.adapter.activity.getResources().getString(R.string.edit),
                    this.adapter.activity.getResources().getString(R.string.copy),
                    this.adapter.activity.getResources().getString(R.string.delete)};
            new AlertDialog.Builder(this.adapter.activity).setTitle(R.string.popup_menu_title)
                    .setItems(items, new RowPopupMenuListener(this)).show();
        } else {
            consumed = false;
        }
        return consumed;
    }
}
