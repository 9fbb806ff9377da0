/*
 * Shows a dialog for choosing an existing action for a flow node, and a confirmation dialog for
 * deleting an action. showSelectExistingActionDialog sorts the service's actions by name and
 * builds a coloured label for each, with its usage count across flows. It then wires an adapter
 * and button listeners that share two one-element arrays: the pending selection and the dialog
 * itself. Row taps only change the pending selection, and OK passes it to applySelection.
 * showDeleteConfirmation names each flow that still uses the action before the user removes it.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ActionDialogs {

    public static void showSelectExistingActionDialog(final FlowActivity flowActivity, final ActionManagerService service, FlowEditView flowEditView, @NotNull final ActionNode actionNode) {
        // Copies the map's values into a list so they can be sorted for display; the same list is
        // then the adapter's data and the lookup for row positions.
        final ArrayList<Action> actionList = new ArrayList<Action>(service.getActions().values());
        Collections.sort(actionList, new ActionNameComparator());

        // Holds the pending choice shared by the adapter and listeners; it starts as the node's
        // current action so that row is checked and scrolled to when the dialog opens.
        final Action[] selectedActions = new Action[1];
        selectedActions[0] = actionNode.getAction();
        final HashMap<Action, Spanned> itemTexts = new HashMap<Action, Spanned>();

        for (Action action : actionList) {
            int usage = 0;
            // Sums node counts over every flow; an action used by two nodes in one flow and one
            // node in another gets a usage of 3.
            for (Set<ActionNode> actionNodes : service.getFlowsUsingAction(action).values()) {
                usage += actionNodes.size();
            }
            String usedText = flowActivity.getString(R.string.used_n_times, usage);
            // Green when the action is used at least once, grey otherwise; the display text is
            // HTML-escaped so characters such as < or & appear literally.
            Spanned actionText = Html.fromHtml("<font color=\"" + (usage > 0 ? "#00FF00" : "#888888") + "\"><b>" + TextUtils.htmlEncode(action.getDisplayText()) + "</b></font><br/><font style=\"font-size: 8pt;\" color=\"#888888\">[" + usedText + "]</font>");
            itemTexts.put(action, actionText);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(flowActivity);
        // Stays null until create() runs below; the adapter's long-click menu reads it later to
        // dismiss the picker.
        final AlertDialog[] dialogs = new AlertDialog[1];
        builder.setTitle(R.string.select_existing_action_title);
        // actionList is passed twice: once as the adapter's data and once as the list that row
        // clicks index by position.
        builder.setAdapter(new ActionListAdapter(flowActivity, R.layout.action_list_row, R.id.name_text_view, actionList,
                flowActivity, itemTexts, selectedActions, actionList, actionNode, service, dialogs), new NoOpDialogClickListener());
        builder.setPositiveButton(R.string.ok, new ConfirmSelectionListener(selectedActions, actionNode, service));
        builder.setNegativeButton(R.string.cancel, new CancelDialogClickListener());
        builder.setNeutralButton(R.string.new_button, new NewActionClickListener(flowActivity));

        dialogs[0] = builder.create();

        ListView listView = dialogs[0].getListView();

        // Scrolling waits until the dialog is shown, when the list view can position its rows.
        dialogs[0].setOnShowListener(new ScrollToSelectionListener(actionList, selectedActions, listView));

        listView.setDivider(new ColorDrawable(Color.parseColor("#3CC5F3")));
        listView.setBackgroundColor(Color.BLACK);
        listView.setDividerHeight(2);
        listView.setPadding(0, 1, 0, 0);
        listView.setHeaderDividersEnabled(true);
        // The empty header takes list position 0, which is why ScrollToSelectionListener adds 1;
        // header and footer draw dividers above the first row and below the last.
        listView.addHeaderView(new View(flowActivity));
        listView.setFooterDividersEnabled(true);
        listView.addFooterView(new View(flowActivity));

        dialogs[0].show();
    }

    // Falls back to the service's special action when nothing valid is selected.
    static void applySelection(Action selectedAction, ActionNode callback, ActionManagerService service) {
        // containsValue checks the service's current actions, so a choice that has been deleted
        // since it was picked also falls back.
        if ((selectedAction == null) || (!service.getActions().containsValue(selectedAction))) {
            callback.setAction(service.getSpecialAction());
        } else {
            callback.setAction(selectedAction);
        }
    }

    public static void showDeleteConfirmation(ArrayAdapter<Action> adapter, FlowActivity flowActivity, ActionManagerService service, Action action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(flowActivity);
        builder.setTitle(R.string.delete_action);
        String message;
        Map<Flow, Set<ActionNode>> usages = service.getFlowsUsingAction(action);
        // With usages, the message lists each flow with its node count, for example "Morning [2],
        // Night [1]".
        if (!usages.isEmpty()) {
            StringBuilder usages1 = new StringBuilder(200);
            for (Map.Entry<Flow, Set<ActionNode>> usage : usages.entrySet()) {
                usages1.append(usage.getKey().getDisplayText()).append(" [").append(usage.getValue().size()).append("], ");
            }
            // Trims the trailing ", " from the last entry; every entry appends it and this branch
            // has at least one entry, so the length is at least 2.
            usages1.delete(usages1.length() - 2, usages1.length());
            message = flowActivity.getString(R.string.delete_used_action_confirmation_message, action.getDisplayText(), usages1.toString());
        } else {
            message = flowActivity.getString(R.string.delete_action_confirmation_message, action.getDisplayText());
        }
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DeleteActionListener(service, action, adapter));
        builder.setNegativeButton(R.string.cancel, new CancelDeleteListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
