package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import ch.talnofen.pgam.androidautomagic.flow.CompositeNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Picker for the triggers of a flow's trigger container, the only way to put a trigger into a
 * flow. It works like ActionDialogs and ConditionPicker, but a container holds several triggers,
 * so each row is checked on its own and OK makes the checked triggers the container's items.
 */
public class TriggerDialogs {

    /**
     * Lists all triggers with their usage; those of the selected container start checked. Nothing
     * changes the container until OK is pressed.
     */
    public static void showExistingTriggerDialog(final FlowActivity flowActivity, final ActionManagerService service, final FlowEditView flowEditView) {
        // The selected node must be a CompositeNode; any other node type fails this cast.
        final CompositeNode compositeNode = (CompositeNode) flowEditView.getSelectedNode();

        // The trigger list is copied from the service's map values, so sorting does not touch the
        // service.
        final ArrayList<Trigger> triggerList = new ArrayList<Trigger>(service.getTriggers().values());
        // Triggers order by display text, ignoring case.
        Collections.sort(triggerList);

        // A working copy that clicks change; the container is only touched by OK, so Cancel
        // discards every toggle. HashSet relies on Trigger's equals and hashCode.
        final HashSet<Trigger> selectedTriggers = new HashSet<Trigger>(compositeNode.getItems());
        // Row texts are built once before the dialog opens and are not recomputed while it is
        // shown.
        final HashMap<Trigger, Spanned> itemTexts = new HashMap<Trigger, Spanned>();
        for (Trigger trigger : triggerList) {
            // Usage counts flows, since a flow holds a trigger at most once.
            int usage = service.getFlowsUsingTrigger(trigger).size();
            String usedText = flowActivity.getString(R.string.used_n_times, usage);
            // htmlEncode keeps characters such as < or & in a name from being read as markup. Used
            // triggers show green, unused ones grey, for example usage 0 gives #888888.
            Spanned triggerText = Html.fromHtml("<font color=\"" + (usage > 0 ? "#00FF00" : "#888888") + "\"><b>" + TextUtils.htmlEncode(trigger.getDisplayText()) + "</b></font><br/><font style=\"font-size: 8pt;\" color=\"#888888\">[" + usedText + "]</font>");
            itemTexts.put(trigger, triggerText);
        }

        // Filled in after create(), so the row listeners can dismiss the dialog later.
        final AlertDialog[] dialogs = new AlertDialog[1];
        final ArrayAdapter<Trigger> adapter = new ArrayAdapter<Trigger>(flowActivity, R.layout.app_multi_selection_list_row, R.id.name_text_view, triggerList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = convertView;
                if (rowView == null) {
                    // Inflated without a parent, so the row root's layout attributes from XML are
                    // not applied.
                    rowView = flowActivity.getLayoutInflater().inflate(R.layout.app_multi_selection_list_row, null);
                    rowView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.object_enabled_list_row));
                }

                // The cast requires the row layout's root to be a CheckedTextView.
                final CheckedTextView textView = (CheckedTextView) rowView;
                final Trigger trigger = getItem(position);
                textView.setText(itemTexts.get(trigger));
                textView.setChecked(selectedTriggers.contains(trigger));

                // Listeners are set on every bind, because recycled views may belong to another
                // trigger.
                final ArrayAdapter<Trigger> adapter = this;
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // remove returns false when the trigger was not checked, so one call
                        // decides whether this click checks or unchecks the row.
                        if (!selectedTriggers.remove(trigger)) {
                            selectedTriggers.add(trigger);
                        }
                        textView.setChecked(selectedTriggers.contains(trigger));
                    }
                });
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        showTriggerMenu(flowActivity, service, adapter, dialogs, selectedTriggers, trigger);
                        // Returning true consumes the long press, so the click listener does not
                        // also toggle the row.
                        return true;
                    }
                });
                return rowView;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(flowActivity);
        builder.setTitle(R.string.select_existing_trigger_title);
        // Row clicks are handled by the listeners set in getView.
        builder.setAdapter(adapter, new NoOpDialogClickListener());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // Iterates a copy of getItems(), because removeItem changes the container while the
            // loop runs.
            public void onClick(DialogInterface dialog, int which) {
                // Unchecked triggers leave the container and checked ones join it; addItem skips
                // those already in it, so the container keeps its order.
                for (Trigger trigger : new ArrayList<Trigger>(compositeNode.getItems())) {
                    if (!selectedTriggers.contains(trigger)) {
                        compositeNode.removeItem(trigger);
                    }
                }
                for (Trigger trigger : triggerList) {
                    if (selectedTriggers.contains(trigger)) {
                        compositeNode.addItem(trigger);
                    }
                }
                // The service starts or stops triggers to match the flows that now use them.
                service.refreshTriggerStates();
                flowEditView.invalidate();
            }
        });
        // Cancel discards the checked state and leaves the container as it was.
        builder.setNegativeButton(R.string.cancel, new CancelDialogClickListener());
        // Pressing New closes this picker without applying the rows checked so far.
        builder.setNeutralButton(R.string.new_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showTriggerTypeDialog(flowActivity);
            }
        });

        // The dialog is created before its list view is styled, because getListView has a list
        // only after create().
        dialogs[0] = builder.create();

        ListView listView = dialogs[0].getListView();
        listView.setDivider(new ColorDrawable(Color.parseColor("#3CC5F3")));
        listView.setBackgroundColor(Color.BLACK);
        listView.setDividerHeight(2);
        listView.setPadding(0, 1, 0, 0);
        listView.setHeaderDividersEnabled(true);
        // Empty header and footer views make dividers appear above the first row and below the
        // last one.
        listView.addHeaderView(new View(flowActivity));
        listView.setFooterDividersEnabled(true);
        listView.addFooterView(new View(flowActivity));

        dialogs[0].show();
    }

    /**
     * Lets the user pick the type of a new trigger and opens TriggerActivity for it; its result
     * adds the trigger to the selected container (FlowActivity.onActivityResult).
     */
    static void showTriggerTypeDialog(final FlowActivity flowActivity) {
        ArrayList<String> triggerTypeNames = new ArrayList<String>(ComponentRegistry.instance.getTriggerClassesByLocalizedName().keySet());
        // Type names are sorted ignoring case, for example "alarm" sorts before "Battery".
        Collections.sort(triggerTypeNames, String.CASE_INSENSITIVE_ORDER);
        final String[] typeNames = triggerTypeNames.toArray(new String[triggerTypeNames.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(flowActivity);
        builder.setTitle(R.string.select_trigger_type_title);
        // -1 means no row starts checked, so any tap counts as a choice.
        builder.setSingleChoiceItems(new ArrayAdapter<String>(flowActivity, R.layout.component_type_list_row, R.id.name_text_view, typeNames), -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(flowActivity, TriggerActivity.class);
                        // typeNames holds keys of this same map, so get() finds the class as long
                        // as the registry has not changed.
                        intent.putExtra("preselectedTriggerType", ComponentRegistry.instance.getTriggerClassesByLocalizedName().get(typeNames[which]).getName());
                        flowActivity.startActivityForResult(intent, FlowListActivity.REQUEST_FLOW_NEW);
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Long press menu: Edit and Copy close the picker and open the editor, whose result adds the
     * trigger to the container; Delete asks first and leaves the picker open.
     */
    static void showTriggerMenu(final FlowActivity flowActivity, final ActionManagerService service, final ArrayAdapter<Trigger> adapter,
                                final AlertDialog[] dialogs, final Set<Trigger> selectedTriggers, final Trigger trigger) {
        String[] items = {flowActivity.getString(R.string.edit), flowActivity.getString(R.string.copy), flowActivity.getString(R.string.delete)};
        new AlertDialog.Builder(flowActivity).setTitle(R.string.popup_menu_title).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the items array: 0 Edit, 1 Copy, 2 Delete.
                if (which == 2) {
                    showDeleteConfirmation(flowActivity, service, adapter, selectedTriggers, trigger);
                } else {
                    // Closing the picker drops any checks made in it that OK has not applied.
                    dialogs[0].dismiss();
                    Intent intent = new Intent(flowActivity, TriggerActivity.class);
                    // The editor receives the trigger by its display text, not as an object.
                    intent.putExtra("trigger.name", trigger.getDisplayText());
                    // Copy differs from Edit only by this extra.
                    intent.putExtra("copy", which == 1);
                    flowActivity.startActivityForResult(intent, FlowListActivity.REQUEST_FLOW_NEW);
                }
            }
        }).show();
    }

    /**
     * Asks before deleting. When flows still use the trigger, the message names them.
     */
    static void showDeleteConfirmation(@NotNull FlowActivity flowActivity, final ActionManagerService service, final ArrayAdapter<Trigger> adapter,
                                       final Set<Trigger> selectedTriggers, final Trigger trigger) {
        String message;
        Map<Flow, ?> usages = service.getFlowsUsingTrigger(trigger);
        if (!usages.isEmpty()) {
            // Builds "Flow A, Flow B"; the trailing ", " is removed afterwards.
            StringBuilder flowNames = new StringBuilder(200);
            for (Flow flow : usages.keySet()) {
                flowNames.append(flow.getDisplayText()).append(", ");
            }
            // Example: "A, B, " has length 6, and delete(4, 6) leaves "A, B". At least one flow
            // was appended here, so the length is at least 2.
            flowNames.delete(flowNames.length() - 2, flowNames.length());
            message = flowActivity.getString(R.string.delete_used_trigger_confirmation_message, trigger.getDisplayText(), flowNames.toString());
        } else {
            message = flowActivity.getString(R.string.delete_trigger_confirmation_message, trigger.getDisplayText());
        }

        new AlertDialog.Builder(flowActivity)
                .setTitle(R.string.delete_trigger)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The service also removes the trigger from every flow that used it.
                        service.removeTrigger(trigger);
                        // Also removed from the checked set, so a later OK does not put it back
                        // into the container.
                        selectedTriggers.remove(trigger);
                        // ArrayAdapter works on the list it was given, so this also drops the
                        // trigger from triggerList and refreshes the rows.
                        adapter.remove(trigger);
                    }
                })
                .setNegativeButton(R.string.cancel, new CancelDeleteListener())
                .show();
    }
}
