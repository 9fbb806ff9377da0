/*
 * Shows each condition in the picker as a checkable row. Row clicks change the shared selection,
 * and long clicks open an edit, copy and delete menu. The adapter also holds the state that the
 * row listeners read back through it: the selection slot, the name-sorted condition list, the
 * target node, the service and the dialog holder, all passed in by
 * ConditionPicker.showConditionPicker.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ConditionListAdapter extends ArrayAdapter<Condition> {

    final FlowActivity activity;

    /**
     * These are precomputed coloured name-and-usage labels, keyed by condition.
     */
    final HashMap<Condition, Spanned> labels;

    final Condition[] selection;

    final ArrayList<Condition> conditions;

    final ConditionNode target;

    final ActionManagerService service;

    /**
     * One-element holder for the picker dialog. It is filled only after the builder creates the
     * dialog, so row menus can dismiss it later.
     */
    final AlertDialog[] dialogs;

    ConditionListAdapter(final Context context, final int resource, final int textViewResourceId,
            final List<Condition> objects, final FlowActivity activity, final HashMap<Condition, Spanned> labels,
            final Condition[] selection, final ArrayList<Condition> conditions, final ConditionNode target,
            final ActionManagerService service, final AlertDialog[] dialogs) {
        super(context, resource, textViewResourceId, objects);
        this.activity = activity;
        this.labels = labels;
        this.selection = selection;
        this.conditions = conditions;
        this.target = target;
        this.service = service;
        this.dialogs = dialogs;
    }

    @Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
        // Recycled rows are reused; only new rows are inflated and given the row background.
        if (convertView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.condition_list_row, null);
            convertView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.object_enabled_list_row));
        }

        final CheckedTextView textView = (CheckedTextView) convertView;
        final Condition item = getItem(position);
        // DoNothingCondition rows show no text.
        if (item instanceof DoNothingCondition) {
            textView.setText("");
        } else {
            textView.setText(labels.get(item));
        }
        // Listeners are replaced on every bind, because a recycled row may now show a different
        // position.
        textView.setOnClickListener(new RowClickListener(this, position, textView));
        // The checked state compares identity with the shared selection, so only the selected
        // object is ticked.
        textView.setChecked(item == selection[0]);
        textView.setOnLongClickListener(new RowLongClickListener(this, item, this));
        return convertView;
    }
}
