/*
 * Edits one automation action. On create it loads the action named by the "action.name" intent
 * extra, either to edit it or to copy it, or it creates a fresh instance of a preselected or
 * spinner-chosen type. It then fills the name field and the type spinner, and the action's own
 * code builds the type-specific panel. Saving reads the panel back into currentAction, adds or
 * renames it through the action manager service, and returns the stored display name as the
 * activity result. A name clash offers to reuse the existing action. The finishing flag tells
 * explicit save or cancel apart from other finishes, which onDestroy resolves by the back-behavior
 * preference.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.DisclaimerType;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionListener;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
import ch.talnofen.pgam.androidautomagic.logging.LogActivity;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.HelpButtons;
import ch.talnofen.pgam.androidautomagic.util.Reflections;
import ch.talnofen.pgam.androidautomagic.util.VariableDialog;
import ch.talnofen.pgam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.pgam.androidautomagic.util.annotation.SupportHintType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionActivity extends Activity {

    @NonNls
    private static final Logger logger = Logger.getLogger(ActionActivity.class.getName());

    /**
     * Action found under the "action.name" extra. It is null when creating a new action, which
     * makes save add rather than rename. It is passed to the panel methods so they can show its
     * values.
     */
    @Nullable
    private Action originalAction;
    /**
     * Working instance that all edits go into. It is replaced whenever the spinner picks a
     * different class or a saved type is restored, so its values are lost on such a switch.
     */
    @NotNull
    Action currentAction;

    @NotNull
    private LinearLayout typeSpecificLayout;
    @NotNull
    private TextView supportHintView;
    @NotNull
    private TextView disclaimerView;

    /**
     * Latest name offered through setDefaultName. It is written into the name field whenever the
     * default-name checkbox is checked.
     */
    @NotNull
    String defaultName;
    @NotNull
    CheckBox defaultNameCheckBox;
    @NotNull
    EditText nameEditText;

    /**
     * When true, save and persistAndFinish add currentAction as a new action even though an
     * original exists. It is set from the "copy" extra or by accepting the multiple-usage dialog.
     */
    boolean copyMode;

    private ActionManagerService actionManagerService;
    /**
     * Set just before every finish() triggered by save, cancel or reuse, so onDestroy does not
     * save or cancel a second time.
     */
    boolean finishing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView. This indeterminate progress indicator is what
        // runManualTest switches on and the execution listener switches off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        actionManagerService = ActionManagerServiceHolder.instance.getService();

        // Without the service no action can be looked up or stored, so the screen closes at once.
        // actionManagerService stays null, which makes onDestroy skip its automatic save.
        if (actionManagerService == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Service seems not to be running, unable to edit action");
            }

            Toast.makeText(this, R.string.automagic_service_is_not_running, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.action_activity);

        String originalActionName = getIntent().getStringExtra("action.name");

        copyMode = getIntent().getBooleanExtra("copy", false);

        String preselectedActionType = getIntent().getStringExtra("preselectedActionType");

        Class<? extends Action> preselectedActionClazz = null;
        if (preselectedActionType != null) {
            preselectedActionClazz = Reflections.loadClass(preselectedActionType);
        }

        // For a new action the name extra is absent and the lookup yields null, which selects the
        // creation branch below.
        originalAction = actionManagerService.getAction(originalActionName);

        supportHintView = (TextView) findViewById(R.id.support_hint_text_view);
        disclaimerView = (TextView) findViewById(R.id.disclaimer_text_view);
        defaultNameCheckBox = (CheckBox) findViewById(R.id.default_name_check_box);
        nameEditText = (EditText) findViewById(R.id.name_edit_text);

        final Spinner typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        // Spinner entries are the registry's localized names minus the do-nothing action, sorted
        // case-insensitively. A spinner position indexes actionNames, and that name maps back to a
        // class through getActionClassesByLocalizedName.
        List<String> actionLocalizedNames = new ArrayList<String>(ComponentRegistry.instance.getActionClassesByLocalizedName().keySet());

        actionLocalizedNames.remove(ComponentRegistry.instance.getActionLocalizedNamesByClass().get(DoNothingAction.class));
        Collections.sort(actionLocalizedNames, String.CASE_INSENSITIVE_ORDER);

        final List<String> actionNames = actionLocalizedNames;

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, actionNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerAdapter);

        boolean useDefaultName;

        if (originalAction != null) {

            if (copyMode) {
                // A copy starts as the original name plus the localized copy suffix, so it does
                // not collide with the original at save time.
                nameEditText.setText(originalActionName + getString(R.string.copy_suffix));
            } else {
                nameEditText.setText(originalActionName);
            }

            typeSpinner.setSelection(actionNames.indexOf(ComponentRegistry.instance.getActionLocalizedNamesByClass().get(originalAction.getClass())));

            // A fresh instance of the same class, not a clone. The original's values reach the
            // panel through the originalAction argument of showSummary and setupLayout.
            currentAction = Reflections.createInstance(originalAction.getClass());

            useDefaultName = originalAction.isUseDefaultName();

            // Counts action nodes, not flows. For example, a flow using the action twice plus
            // another flow using it once gives 3, which takes the multiple-usage branch.
            int usageCount = 0;
            for (Map.Entry<Flow, Set<ActionNode>> flowSetEntry : actionManagerService
                    .getFlowsUsingAction(originalAction).entrySet()) {
                usageCount += flowSetEntry.getValue().size();
            }

            if (usageCount == 0) {
                setTitle("Action " + getString(R.string.flow_usage_zero));
            } else if (usageCount == 1) {
                setTitle("Action " + getString(R.string.flow_usage_one));
            } else {
                // Only shared actions get the clickable hint, because changing them affects every
                // flow listed in showMultipleUsageDialog.
                setTitle("Action " + getString(R.string.flow_usage_multiple, String.valueOf(usageCount)));

                final TextView flowUsageTextView = (TextView) findViewById(R.id.flow_usage_text_view);
                flowUsageTextView.setText(getString(R.string.multiple_usage_action_hint, String.valueOf(usageCount)));
                flowUsageTextView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showMultipleUsageDialog();
                    }
                });
                flowUsageTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // Proposes a numbered name from the current action count. For example, 4 existing
            // actions give "Action 5". Uniqueness is only checked when saving.
            String newName = "Action " + (actionManagerService.getActions().size() + 1);

            nameEditText.setText(newName);

            if (preselectedActionClazz != null) {
                typeSpinner.setSelection(actionNames.indexOf(ComponentRegistry.instance.getActionLocalizedNamesByClass().get(preselectedActionClazz)));
                // The class is read back through the spinner position that setSelection just set,
                // so the instance and the shown type agree.
                currentAction = Reflections.createInstance(ComponentRegistry.instance.getActionClassesByLocalizedName()
                        .get(actionNames.get(typeSpinner.getSelectedItemPosition())));

                useDefaultName = true;
            } else {
                useDefaultName = true;
                // Without a preselection the spinner is still at its first entry, so the new
                // action gets the alphabetically first type.
                currentAction =
                        Reflections.createInstance(ComponentRegistry.instance.getActionClassesByLocalizedName()
                                .get(actionNames.get(typeSpinner.getSelectedItemPosition())));
            }

        }

        // After recreation only the type name is restored, from onSaveInstanceState. A fresh
        // instance of that class replaces whatever the branches above built, and the spinner is
        // moved to match.
        if (savedInstanceState != null) {
            String className = savedInstanceState.getString("type");

            try {
                // Unchecked cast of the stored class name. A missing class is rethrown as
                // AppException, ending the activity.
                Class<? extends Action> actionClass = (Class<? extends Action>) Class.forName(className);
                currentAction = Reflections.createInstance(actionClass);
            } catch (ClassNotFoundException e) {
                throw new AppException(e);
            }

            typeSpinner.setSelection(actionNames.indexOf(ComponentRegistry.instance.getActionLocalizedNamesByClass().get(currentAction.getClass())));

        }

        // A checked box locks the name field so that setDefaultName controls its text. Unchecked,
        // the user types the name freely.
        defaultNameCheckBox.setChecked(useDefaultName);
        nameEditText.setEnabled(!useDefaultName);
        nameEditText.setFocusableInTouchMode(!useDefaultName);

        defaultNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// Checking the box overwrites any typed name with the latest defaultName. Unchecking
			// leaves the current text in place and editable.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nameEditText.setEnabled(!defaultNameCheckBox.isChecked());
				nameEditText.setFocusableInTouchMode(!defaultNameCheckBox.isChecked());
				if (defaultNameCheckBox.isChecked()) {
					nameEditText.setText(defaultName);
					nameEditText.clearFocus();
				}

			}
		});

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // This listener can also fire on the initial selection. The class comparison keeps the
            // instance built or restored in onCreate, and reselecting the same type does not wipe
            // the panel.
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                String selectedActionName = actionNames.get(typeSpinner.getSelectedItemPosition());
                Class<? extends Action> actionClass = ComponentRegistry.instance.getActionClassesByLocalizedName().get(selectedActionName);
                if (!actionClass.equals(currentAction.getClass())) {
                    // Switching type drops the previous instance and its unsaved values, then
                    // rebuilds hint, disclaimer and panel for the new class.
                    currentAction = Reflections.createInstance(actionClass);
                    refreshViews();
                }

            }

            public void onNothingSelected(AdapterView parent) {

            }

        });

        typeSpecificLayout = (LinearLayout) findViewById(R.id.type_specific_components);

        Button saveButton = (Button) findViewById(R.id.save_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        Button helpButton = (Button) findViewById(R.id.help_button);

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                save(true);
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancel(true);
            }

        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelp();
            }

        });

        // First build of the panel. setupLayout follows later in onResume.
        refreshViews();
    }

    /**
     * Lists each flow that uses the original action, adding a count where a flow uses it more than
     * once. Answering yes turns on copyMode, so saving creates a separate action instead of
     * changing the shared one, and the usage hint is hidden.
     */
    final void showMultipleUsageDialog() {
        if (originalAction != null) {
            Map<Flow, Set<ActionNode>> usage = actionManagerService.getFlowsUsingAction(originalAction);

            StringBuilder flowsUsingAction = new StringBuilder(200);
            for (Map.Entry<Flow, Set<ActionNode>> flowSetEntry : usage.entrySet()) {
                // Flow names are HTML-encoded because the message is parsed with Html.fromHtml,
                // where characters like '<' would otherwise be read as markup.
                flowsUsingAction.append("-<b>").append(TextUtils.htmlEncode(
                        flowSetEntry.getKey().getDisplayText())).append("</b>");
                if (flowSetEntry.getValue().size() > 1) {
                    flowsUsingAction.append(" [").append(getString(
                            R.string.reuse_existing_action_times, String.valueOf(flowSetEntry.getValue().size()))).append(']');
                }
                flowsUsingAction.append("<br/>");
            }

            new AlertDialog.Builder(this).setTitle(R.string.multiple_usage_action_title)
                    .setMessage(Html.fromHtml(getString(R.string.multiple_usage_action_message, flowsUsingAction.toString())))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            copyMode = true;

                            final TextView flowUsageTextView = (TextView) findViewById(R.id.flow_usage_text_view);
                            flowUsageTextView.setVisibility(View.GONE);
                        }
                    }).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).create().show();
        }
    }

    /**
     * The help page key is "action_" followed by the registry key of the current class, so help
     * follows the type chosen in the spinner.
     */
    final void showHelp() {
        Intent helpActivityIntent = new Intent(this, HelpActivity.class);
        helpActivityIntent.putExtra("url", HelpActivity.getHelpUrl("action_" + ComponentRegistry.instance.getActionKeysByClass().get(currentAction.getClass())));
        startActivity(helpActivityIntent);
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the class name is kept. onCreate rebuilds a fresh instance from it after
        // recreation.
        outState.putString("type", currentAction.getClass().getName());
    }

    /**
     * Rebuilds the parts that depend on the action type. It is called once from onCreate and again
     * whenever the spinner changes type.
     */
    final void refreshViews() {
        SupportHint supportHint = currentAction.getClass().getAnnotation(SupportHint.class);
        if (supportHint == null) {
            supportHintView.setVisibility(View.GONE);
        } else {
            // Any hint type other than UNOFFICIAL shows the root text.
            supportHintView.setText(supportHint.value() == SupportHintType.UNOFFICIAL ? R.string.support_hint_unofficial : R.string.support_hint_root);
            supportHintView.setVisibility(View.VISIBLE);
        }

        // The action returns a disclaimer, or null when it has none. The view's background colour
        // follows the disclaimer type: warning or info.
        Disclaimer disclaimer = currentAction.createPanel(this);
        if (disclaimer == null) {
            disclaimerView.setVisibility(View.GONE);
        } else {
            if (disclaimer.getDisclaimerType() == DisclaimerType.WARNING) {
                disclaimerView.setBackgroundColor(getResources().getColor(R.color.disclaimer_warning_background));
            } else {
                disclaimerView.setBackgroundColor(getResources().getColor(R.color.disclaimer_info_background));
            }
            disclaimerView.setText(disclaimer.getText());
            disclaimerView.setVisibility(View.VISIBLE);
        }

        // Old views are cleared first, so a type change does not stack the previous type's panel
        // above the new one.
        typeSpecificLayout.removeAllViews();
        currentAction.showSummary(this, typeSpecificLayout, originalAction);

        HelpButtons.setupHelpButtons(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results of activities started from the action's panel are handed to the current action
        // together with the panel layout it reads from.
        currentAction.onActivityResult(this, typeSpecificLayout, requestCode, resultCode, data);
    }

    /**
     * Always stores the offered name, but only shows it when the checkbox is checked, so a name
     * the user typed is not overwritten.
     */
    public void setDefaultName(@NotNull String defaultName) {
        if (defaultNameCheckBox.isChecked()) {
			this.defaultName = defaultName;
			nameEditText.setText(defaultName);
		} else {
			this.defaultName = defaultName;
		}
    }

    /**
     * finish is true for explicit saves (button, back key, dialog) and false from onDestroy. When
     * the activity is already going away, no dialog is shown, and a refused name simply saves
     * nothing.
     */
    public void save(boolean finish) {
        // Panel values and name must be copied into currentAction first, because the add and
        // rename checks look at its display text.
        currentAction.readFromView(typeSpecificLayout);
        currentAction.setDisplayText(nameEditText.getText().toString());
        currentAction.setUseDefaultName(defaultNameCheckBox.isChecked());

        boolean persisted = false;

        if (!finish) {
            // A new action or a copy is checked as an addition. An edit is checked as a rename of
            // the original.
            if (originalAction == null || copyMode) {
                if (actionManagerService.canAddAction(currentAction)) {
                    persistAndFinish(finish);
                }
            } else {
                if (actionManagerService.canRenameAction(originalAction, currentAction)) {
                    persistAndFinish(finish);
                }
            }
        } else {

            if (originalAction == null || copyMode) {
                persisted = persisted || actionManagerService.canAddAction(currentAction);
            } else {
                persisted = persisted || actionManagerService.canRenameAction(originalAction, currentAction);
            }

            if (persisted) {
                persistAndFinish(finish);
            } else {
                // When the check refuses, an action with the same display text may already exist,
                // and the user may return that one instead. If none exists, nothing happens and
                // the screen stays open.
                final Action existingAction = actionManagerService.getAction(currentAction.getDisplayText());

                if (existingAction != null) {

                    new AlertDialog.Builder(this).setTitle(R.string.reuse_existing_action_title)
                            .setMessage(R.string.reuse_existing_action_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Intent conditionActivityIntent = new Intent();
                                    // Uses the same "action.name" result key as persistAndFinish,
                                    // so the caller handles a reused action like a saved one.
                                    conditionActivityIntent.putExtra("action.name", existingAction.getDisplayText());
                                    setResult(RESULT_OK, conditionActivityIntent);

                                    finishing = true;
                                    finish();
                                }

                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }

                            })
                            .create().show();
                }
            }
        }
    }

    /**
     * Adds or renames on the same condition that save used for its checks. The stored display name
     * is then set as the result for the caller.
     */
    private void persistAndFinish(boolean finish) {
        if (originalAction == null || copyMode) {
            actionManagerService.addAction(currentAction);
        } else {
            actionManagerService.renameAction(originalAction, currentAction);
        }

        Intent actionActivityIntent = new Intent();
        actionActivityIntent.putExtra("action.name", currentAction.getDisplayText());
        setResult(RESULT_OK, actionActivityIntent);

        // false only for the onDestroy path, where the activity is already finishing.
        if (finish) {
            finishing = true;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The "back_behavior" preference is "SAVE", "CANCEL", or anything else (default "ASK"),
        // which shows a dialog.
        String backBehavior = preferences.getString("back_behavior", "ASK");

        if ("SAVE".equals(backBehavior)) {
            save(true);
        } else if ("CANCEL".equals(backBehavior)) {
            cancel(true);
        } else {
            // Yes saves, No discards, and Cancel dismisses the dialog and keeps editing.
            new AlertDialog.Builder(this).setTitle(R.string.save_changes_title)
                    .setMessage(R.string.save_changes_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            save(true);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Marks the edit as cancelled. finish is false when called from onDestroy.
     */
    public void cancel(boolean finish) {
        setResult(RESULT_CANCELED);
        if (finish) {
            finishing = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The action prepares its panel on every resume, including the return from activities it
        // started itself.
        currentAction.setupLayout(this, typeSpecificLayout, originalAction);
    }

    @Override
    protected void onDestroy() {
        // Only a finish that did not come from save, cancel or reuse gets here: finishing is still
        // false. A "CANCEL" preference discards; "SAVE" and "ASK" both save, without a dialog.
        if (actionManagerService != null && isFinishing() && !finishing) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String backBehavior = preferences.getString("back_behavior", "ASK");

            if ("CANCEL".equals(backBehavior)) {
                cancel(false);
            } else {
                save(false);
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);
        // These item IDs (80, 81, 84) are the ones matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 80, 0, R.string.menu_pick_variable)
                .setIcon(R.drawable.ic_menu_add);
        menu.add(Menu.NONE, 81, 0, R.string.menu_execute)
                .setIcon(R.drawable.ic_menu_play_clip);
        menu.add(Menu.NONE, 84, 0, R.string.menu_log)
                .setIcon(R.drawable.ic_menu_show_list);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean functionCalled = true;

        switch (item.getItemId()) {
            case 80:
                VariableDialog.showVariableDialog(this, false);

                break;
            case 81:
                runManualTest();

                break;
            case 84:
                startActivity(new Intent(this, LogActivity.class));
                break;
            default:
                // Unknown items return false so the framework can handle them.
                functionCalled = false;
        }
        return functionCalled;
    }

    /**
     * Runs the current panel values without saving them. A temporary flow is built with a "Manual
     * Test" trigger linked to a single action node, and the result is reported by toast.
     */
    private void runManualTest() {
        currentAction.readFromView(typeSpecificLayout);
        currentAction.setDisplayText(nameEditText.getText().toString());

        Flow flow = new Flow();
        flow.setStopped(true);
        flow.setDisplayText("Manual Test");
        flow.addExecutionListener(new FlowExecutionListener() {

            public void onNodeEntered(Flow flow, FlowExecutionContext flowExecutionContext, ExecutionContext executionContext) {

            }

            public void onActionEntered(Flow flow, FlowExecutionContext flowExecutionContext, Connection connection, Action action, ExecutionContext executionContext) {

            }

            public void onConditionEntered(Flow flow, FlowExecutionContext flowExecutionContext, Connection connection, Condition condition, ExecutionContext executionContext) {

            }

            // The only callback used here. A null exception is reported as success; otherwise the
            // error toast shows the exception message.
            public void onActionFailed(Flow flow, FlowExecutionContext flowExecutionContext, Connection connection, Action action, @Nullable Throwable exception, ExecutionContext executionContext) {
                setProgressBarIndeterminateVisibility(false);

                if (exception == null) {
                    Toast.makeText(ActionActivity.this, R.string.action_executed_successfully_toast, Toast.LENGTH_LONG).show();
                } else {
                    String exceptionMessage = exception.getMessage();
                    // An exception with no message, or an empty one, is shown by its simple class
                    // name, for example "IllegalStateException".
                    if (exceptionMessage == null || "".equals(exceptionMessage)) {
                        exceptionMessage = exception.getClass().getSimpleName();
                    }
                    Toast.makeText(ActionActivity.this, getString(R.string.action_executed_error_toast, exceptionMessage), Toast.LENGTH_LONG).show();
                }
            }

            public void onConditionEvaluated(Flow flow, FlowExecutionContext flowExecutionContext, Connection connection, Condition condition, boolean result, @Nullable Throwable exception, ExecutionContext executionContext) {

            }

            public void onNodeExited(Flow flow, FlowExecutionContext flowExecutionContext, ExecutionContext executionContext, boolean actionStopped) {

            }

        });

        NamedTrigger manualTestTrigger = new NamedTrigger("Manual Test");

        ActionNode startNode = new ActionNode(flow, currentAction);
        Connection connection = new Connection(startNode, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH);

        // The test runs against the service's global variables, so it sees the same variable
        // values as real flows.
        ExecutionContext executionContext = new ExecutionContext(actionManagerService, manualTestTrigger, actionManagerService.getGlobalVariables());

        flow.getStartContainer().addItem(manualTestTrigger);
        flow.getStartContainer().addLink(connection);

        // Switched off again in onActionFailed once execution reports its result.
        setProgressBarIndeterminateVisibility(true);
        flow.execute(executionContext);
    }

}
