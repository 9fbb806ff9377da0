/*
 * Draws each row of the action picker as a checked text view and attaches the row's tap and
 * long-press handlers. The fields are the shared state from ActionDialogs: the precomputed labels,
 * the one-element selection and dialog arrays, the target node and the service. The listeners read
 * these fields through the adapter.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ActionListAdapter extends ArrayAdapter<Action> {
    final FlowActivity activity;

    final HashMap<Action, Spanned> itemTexts;
    final Action[] selectedActions;
    final ArrayList<Action> actionList;
    final ActionNode selectorCallback;
    final ActionManagerService service;
    final AlertDialog[] dialogs;

    ActionListAdapter(Context context, int resource, int textViewResourceId, List<Action> objects, FlowActivity activity, HashMap<Action, Spanned> itemTexts, Action[] selectedActions, ArrayList<Action> actionList, ActionNode selectorCallback, ActionManagerService service, AlertDialog[] dialogs) {
        super(context, resource, textViewResourceId, objects);
        this.activity = activity;
        this.itemTexts = itemTexts;
        this.selectedActions = selectedActions;
        this.actionList = actionList;
        this.selectorCallback = selectorCallback;
        this.service = service;
        this.dialogs = dialogs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // Recycled rows are reused as they are; only newly inflated rows get the background
        // drawable.
        if (convertView == null) {
            rowView = activity.getLayoutInflater().inflate(R.layout.action_list_row, null);
            rowView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.object_enabled_list_row));
        } else {
            rowView = convertView;
        }

        // Relies on the row layout's root being a CheckedTextView.
        CheckedTextView textView = (CheckedTextView) rowView;

        Action action = getItem(position);

        // DoNothingAction rows are shown with empty text instead of a label.
        if (action instanceof DoNothingAction) {
            textView.setText("");
        } else {
            textView.setText(itemTexts.get(action));
        }

        // Listeners are rebuilt on each bind because a recycled view can now show a different
        // position and action.
        textView.setOnClickListener(new ActionRowClickListener(this, position, textView));
        // Compares by identity, so only the exact instance held in the shared selection is
        // checked.
        textView.setChecked(action == selectedActions[0]);

        // The adapter is passed as both owner, for the shared fields, and as the adapter that a
        // confirmed delete removes the row from.
        textView.setOnLongClickListener(new ActionRowLongClickListener(this, action, this));

        return rowView;
    }
}
