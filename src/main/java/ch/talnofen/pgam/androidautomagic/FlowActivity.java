/*
 * Hosts the editor screen for one flow. onCreate looks the flow up by name in the running
 * ActionManagerService, attaches a FlowEditView to it as execution, service and change listener,
 * and restores the view's zoom and offset from per-flow preferences. Clicks on the edit view open
 * pickers or detail activities chosen by the type of the selected node, and onActivityResult
 * writes the returned trigger, condition or action back into the node selected at that time. The
 * options menu enables, disables, runs, stops, sends and logs the flow. onDestroy saves the view
 * settings, drops the settings of flows that no longer exist and detaches the three listeners
 * added in onCreate.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.logging.LogActivity;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.CompositeNode;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowActivity extends Activity {

    /**
     * Taken from the holder in onCreate; when it is null the service is not running and the
     * activity finishes at once, which is why onBackPressed and onDestroy test it before use.
     */
    ActionManagerService actionManager;

    /**
     * Static handle to the edit view of the live editor, set at the end of onCreate and cleared in
     * onDestroy, so it is null whenever no flow editor is set up.
     */
    @Nullable
    private static FlowEditView currentEditView;

    /**
     * The flow shown and edited; it is looked up by name and then replaced by the retained
     * instance after a configuration change.
     */
    @NotNull
    Flow flow;

    /**
     * The canvas view from the layout; it receives flow and service events and carries the current
     * node selection that the click handlers and onActivityResult act on.
     */
    @NotNull
    FlowEditView editView;

    @Nullable
    @SuppressWarnings({"UnusedDeclaration"})
    public static FlowEditView getCurrentEditView() {
        return currentEditView;
    }

    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public static void setCurrentEditView(@Nullable final FlowEditView currentEditView) {
        FlowActivity.currentEditView = currentEditView;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which the window feature request requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        actionManager = ActionManagerServiceHolder.instance.getService();
        // Without the service no flow can be resolved, so the activity ends before any view or
        // listener is set up.
        if (actionManager == null) {
            Toast.makeText(this, R.string.automagic_service_is_not_running, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.flow_activity);

        String flowName = getIntent().getStringExtra("flow.name");

        // The saved name wins over the intent extra because onSaveInstanceState stores the current
        // display text, which can differ from the intent after a rename through the header dialog.
        if (savedInstanceState != null && savedInstanceState.containsKey("flow.name")) {
            flowName = savedInstanceState.getString("flow.name");
        }

        final boolean showPremiumObjectsNotImportedDialog =
                getIntent().getBooleanExtra("show_premium_objects_not_imported_dialog", false);
        final boolean showDuplicateFlowDialog =
                getIntent().getBooleanExtra("show_duplicate_flow_dialog", false);
        // If both import flags are set, only the premium-objects dialog is shown.
        if (showPremiumObjectsNotImportedDialog) {
            new AlertDialog.Builder(FlowActivity.this)
                    .setTitle(R.string.premium_objects_not_imported_title)
                    .setMessage(R.string.premium_objects_not_imported_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    })
                    .show();
        } else if (showDuplicateFlowDialog) {
            new AlertDialog.Builder(FlowActivity.this)
                    .setTitle(R.string.flow_already_exists_title)
                    .setMessage(getString(R.string.flow_already_exists_message, flowName))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    })
                    .show();
        }

        final Flow selectedFlow = actionManager.getFlow(flowName);
        // An unknown name ends the activity, so every later step can rely on flow being non-null.
        if (selectedFlow == null) {
            Toast.makeText(this, getResources().getString(R.string.flow_not_found, flowName), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        flow = selectedFlow;

        // The retained flow replaces the looked-up one before any listener is added, so the
        // listeners are attached to the instance actually shown.
        final Object nonConfigurationInstance = getLastNonConfigurationInstance();
        if (nonConfigurationInstance instanceof Flow) {
            flow = (Flow) nonConfigurationInstance;
        }

        editView = (FlowEditView) findViewById(R.id.flow_edit_view);
        editView.setActionManagerService(actionManager);
        // Each registration here is undone in onDestroy; adding one without a matching removal
        // leaves the flow or service holding the destroyed view.
        flow.addExecutionListener(editView);
        actionManager.addServiceListener(editView);

        flow.addChangeListener(editView);

        editView.setOnHeaderClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Passes the current display text so the rename dialog starts from the flow's
                // present name.
                FlowListActivity.showRenameFlowDialog(
                        actionManager, FlowActivity.this, flow, flow.getDisplayText());
            }
        });

        editView.setOnListClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Picks an existing object of the selected node's kind and hands the edit view to
                // the dialog; a selection of any other kind, or none, does nothing.
                final Node node = editView.getSelectedNode();
                if (node instanceof CompositeNode) {
                    TriggerDialogs.showExistingTriggerDialog(FlowActivity.this, actionManager,
                            editView);
                } else if (node instanceof ActionNode) {
                    ActionDialogs.showSelectExistingActionDialog(FlowActivity.this, actionManager, editView,
                            (ActionNode) node);
                } else if (node instanceof ConditionNode) {
                    ConditionPicker.showConditionPicker(FlowActivity.this, actionManager, editView, (ConditionNode) node);
                }
            }
        });

        editView.setOnEditClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Node node = editView.getSelectedNode();

                if (node instanceof CompositeNode) {
                    final CompositeNode compositeNode = (CompositeNode) node;

                    // A trigger container with one item opens that trigger directly, with several
                    // shows a picker first, and with none does nothing.
                    if (compositeNode.getItems().size() == 1) {
                        final Intent intent = new Intent(FlowActivity.this, TriggerActivity.class);
                        intent.putExtra("trigger.name", compositeNode.getItems().get(0).getDisplayText());
                        // onActivityResult does not read the request code; it applies the result
                        // according to the node selected when the result arrives.
                        startActivityForResult(intent, FlowListActivity.REQUEST_FLOW_NEW);
                    } else if (compositeNode.getItems().size() > 1) {
                        showTriggerPicker();
                    }
                } else if (node instanceof ActionNode) {
                    final Intent intent = new Intent(FlowActivity.this, ActionActivity.class);
                    intent.putExtra("action.name", ((ActionNode) node).getAction().getDisplayText());
                    startActivityForResult(intent, FlowListActivity.REQUEST_FLOW_IMPORT);
                } else if (node instanceof ConditionNode) {
                    final Intent intent = new Intent(FlowActivity.this, ConditionActivity.class);
                    intent.putExtra("condition.name", ((ConditionNode) node).getCondition().getDisplayText());
                    startActivityForResult(intent, FlowListActivity.MENU_PREFERENCES);
                }
            }
        });

        editView.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Deletion happens only after the user confirms; cancel and dismissal leave the
                // selection untouched.
                new AlertDialog.Builder(FlowActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.remove_object_title)
                        .setMessage(R.string.remove_object_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                editView.deleteSelected();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        // The flow is handed to the view only after all listeners and click handlers are in place.
        editView.setFlow(flow);

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // View settings live under keys built from the flow's display text, e.g. a flow named
        // "Home" uses "Home.scaleFactor", "Home.xOffset" and "Home.yOffset"; the scaleFactor key
        // alone decides whether saved settings are restored or the view recenters.
        if (preferences.contains(flow.getDisplayText() + ".scaleFactor")) {
            final float scaleFactor = preferences.getFloat(flow.getDisplayText() + ".scaleFactor", 1.0f);
            final float xOffset = preferences.getFloat(flow.getDisplayText() + ".xOffset", 0.0f);
            final float yOffset = preferences.getFloat(flow.getDisplayText() + ".yOffset", 0.0f);
            editView.setScale(scaleFactor);
            editView.setOffsetX(xOffset);
            editView.setOffsetY(yOffset);
        } else {
            editView.requestRecenter();
        }

        setCurrentEditView(editView);
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current name so that recreation finds the flow even after it was renamed in
        // this session.
        savedInstanceState.putString("flow.name", flow.getDisplayText());
    }

    final void showTriggerPicker() {
        // The TreeSet sorts the triggers by their natural ordering and drops ones that compare
        // equal; the names array is filled in that same order, so the index a user picks maps
        // straight to a name.
        final TreeSet<Trigger> triggers = new TreeSet<Trigger>(editView.getFlow().getStartContainer().getItems());
        final String[] triggerNames = new String[triggers.size()];

        int i = 0;
        for (final Trigger trigger : triggers) {
            triggerNames[i] = trigger.getDisplayText();
            i++;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_trigger_title);
        builder.setItems(triggerNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final Intent intent = new Intent(FlowActivity.this, TriggerActivity.class);
                intent.putExtra("trigger.name", triggerNames[which]);
                startActivityForResult(intent, FlowListActivity.REQUEST_FLOW_NEW);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Canceled results and results without an intent are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        // The result is applied to the node selected now; a selection of a different kind than the
        // returned extra means the name is looked up as null-safe and nothing changes.
        final Node node = editView.getSelectedNode();
        if (node instanceof CompositeNode) {
            final CompositeNode compositeNode = (CompositeNode) node;

            final Trigger trigger = actionManager.getTrigger(data.getStringExtra("trigger.name"));
            if (trigger != null) {
                // With this flag the container keeps only the returned trigger; trigger states are
                // refreshed afterwards because the flow's start triggers changed.
                if (data.getBooleanExtra("trigger.remove.other.triggers.from.container", false)) {
                    compositeNode.clearItems();
                }
                compositeNode.addItem(trigger);
                actionManager.refreshTriggerStates();
            }
        } else if (node instanceof ConditionNode) {
            final ConditionNode conditionNode = (ConditionNode) node;
            // A name the service does not know leaves the node's condition as it was.
            final Condition condition = actionManager.getCondition(data.getStringExtra("condition.name"));
            if (condition != null) {
                conditionNode.setCondition(condition);
            }
        } else if (node instanceof ActionNode) {
            final ActionNode actionNode = (ActionNode) node;
            final Action action = actionManager.getAction(data.getStringExtra("action.name"));
            // As with conditions, an unknown action name changes nothing.
            if (action != null) {
                actionNode.setAction(action);
            }
        }
    }

    public boolean onCreateOptionsMenu(@NotNull final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Items use ids Menu.FIRST to Menu.FIRST + 6, which onPrepareOptionsMenu and
        // onOptionsItemSelected match on; the order of add calls, not the ids, sets the display
        // order.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.menu_enable_flow)
                .setIcon(R.drawable.ic_menu_mark);
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.menu_disable_flow)
                .setIcon(R.drawable.ic_menu_disable_flow);
        menu.add(Menu.NONE, Menu.FIRST + 5, Menu.NONE, R.string.menu_execute)
                .setIcon(R.drawable.ic_menu_play_clip);
        menu.add(Menu.NONE, Menu.FIRST + 6, Menu.NONE, R.string.menu_stop)
                .setIcon(R.drawable.ic_menu_stop);
        menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.menu_reset_zoom_and_offset)
                .setIcon(R.drawable.ic_menu_location);
        menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.menu_send_flow)
                .setIcon(R.drawable.ic_menu_send);
        menu.add(Menu.NONE, Menu.FIRST + 4, Menu.NONE, R.string.menu_log).setIcon(R.drawable.ic_menu_show_list);

        return true;
    }

    public boolean onPrepareOptionsMenu(@NotNull final Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);

        // Exactly one of enable and disable is visible, depending on the flow's current state.
        menu.findItem(Menu.FIRST).setVisible(!flow.isEnabled());
        menu.findItem(Menu.FIRST + 1).setVisible(flow.isEnabled());
        menu.findItem(Menu.FIRST + 5).setEnabled(true);
        // Stop is enabled only while the flow has running executions.
        menu.findItem(Menu.FIRST + 6).setEnabled(!flow.getExecutions().isEmpty());
        menu.findItem(Menu.FIRST + 3).setEnabled(true);
        menu.findItem(Menu.FIRST + 2).setEnabled(true);
        menu.findItem(Menu.FIRST + 4).setEnabled(true);
        return result;
    }

    public boolean onOptionsItemSelected(@NotNull final MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                actionManager.setFlowEnabled(flow, true);
                return true;
            case Menu.FIRST + 1:
                actionManager.setFlowEnabled(flow, false);
                return true;
            case Menu.FIRST + 2:
                FlowSender.sendFlows(this, actionManager, Collections.singleton(flow));
                return true;
            case Menu.FIRST + 3:
                editView.requestRecenter();
                return true;
            case Menu.FIRST + 4: {
                final Intent intent = new Intent(this, LogActivity.class);
                // Opens the log with a filter text built from this flow, so only its entries
                // match.
                intent.putExtra("filtertext", LogFormat.flowToString(flow));
                startActivity(intent);
                return true;
            }
            case Menu.FIRST + 5: {
                // Runs the flow once with a trigger named "Manual" and the service's global
                // variables.
                flow.execute(
                        new ExecutionContext(actionManager, new NamedTrigger("Manual"), actionManager.getGlobalVariables())
                );
                return true;
            }
            case Menu.FIRST + 6: {
                // Marks every running execution context as disposed; this returns without waiting
                // for the executions to stop.
                for (FlowExecutionContext executionContext : flow.getExecutions()) {
                    executionContext.setDisposed(true);
                }
                return true;
            }
        }
        return false;
    }

    @NotNull
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the edited flow instance to the next activity instance, which picks it up in
        // onCreate.
        return editView.getFlow();
    }

    @Override
    public void onBackPressed() {
        // The result names the flow by its current display text, and flows are saved before the
        // activity closes.
        final Intent intent = new Intent();
        intent.putExtra("flow.name", flow.getDisplayText());
        setResult(RESULT_OK, intent);

        if (actionManager != null) {
            actionManager.saveFlows(true, true);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both can be unset when onCreate returned early, in which case there is nothing to save
        // or detach.
        if (actionManager != null && flow != null) {
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            // keys of view settings of flows that still exist; all other stored keys are removed below
            final HashSet<String> keys = new HashSet<String>();
            // Collects the setting keys of every flow that still exists; any stored key outside
            // this set is stale.
            for (String name : actionManager.getFlows().keySet()) {
                keys.add(name + ".scaleFactor");
                keys.add(name + ".xOffset");
                keys.add(name + ".yOffset");
            }

            // Starts from all stored keys and keeps only those of flows that no longer exist,
            // which are removed below.
            final Set<String> allKeys = preferences.getAll().keySet();
            allKeys.removeAll(keys);

            final SharedPreferences.Editor editor = preferences.edit();
            // Writes the view's current zoom and offset for this flow so the next onCreate
            // restores them.
            editor.putFloat(flow.getDisplayText() + ".scaleFactor", editView.getScale());
            editor.putFloat(flow.getDisplayText() + ".xOffset", editView.getOffsetX());
            editor.putFloat(flow.getDisplayText() + ".yOffset", editView.getOffsetY());

            for (final String key : allKeys) {
                editor.remove(key);
            }
            // commit writes the changes synchronously before the view is disposed.
            editor.commit();

            flow.removeExecutionListener(editView);
            actionManager.removeServiceListener(editView);
            flow.removeChangeListener(editView);

            setCurrentEditView(null);
            // The view is disposed only after it is detached from the flow and the service.
            editView.dispose();
        }

        super.onDestroy();
    }
}
