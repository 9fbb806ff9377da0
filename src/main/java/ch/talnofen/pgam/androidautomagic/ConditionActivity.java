/*
 * Hosts the screen for creating, editing or copying one condition: onCreate reads the condition
 * name, the copy flag and an optional preselected type from the launching intent, looks up any
 * existing condition in the ActionManagerService, and fills a type spinner and a name field. The
 * object being edited is always a fresh instance held in currentCondition, and refreshUi rebuilds
 * its type-specific views in typeSpecificContainer whenever the type changes. Saving reads those
 * views back, then either adds the condition (new or copy mode) or renames the existing one
 * through the service, and returns its name as the result extra "condition.name". Back presses and
 * destruction follow the "back_behavior" preference, and the finishing flag tells onDestroy
 * whether an explicit save or cancel already ran.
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

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.DisclaimerType;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionListener;
import ch.talnofen.pgam.androidautomagic.logging.LogActivity;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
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

/**
 * The activity result carries the saved or reused condition's name under "condition.name" with
 * RESULT_OK, or just RESULT_CANCELED. The options menu adds variable picking, the log screen and a
 * manual test run.
 */
public class ConditionActivity extends Activity {

    @NonNls
    final static Logger logger = Logger.getLogger(ConditionActivity.class.getName());

    /**
     * Condition found under the name passed in the intent, or null when a new condition is being
     * created. It is only read as the source for renaming, usage counting and initView, and is
     * never edited directly.
     */
    @Nullable
    private Condition existingCondition;

    /**
     * The instance the user edits; it is replaced by a new object of the chosen class whenever the
     * spinner type changes.
     */
    @NotNull
    Condition currentCondition;

    @NotNull
    LinearLayout typeSpecificContainer;

    @NotNull
    private TextView supportHintView;

    @NotNull
    private TextView disclaimerView;

    /**
     * Name last reported through setConditionName. It is used to refill the name field when the
     * default-name box is re-checked. The local variable of the same name in onCreate shadows it
     * and does not set it.
     */
    @NotNull
    String conditionName;

    @NotNull
    CheckBox defaultNameCheckBox;

    @NotNull
    EditText nameEditText;

    /**
     * When true, saving adds currentCondition as a new condition instead of renaming
     * existingCondition. It is set from the "copy" extra or by accepting the multiple-usage
     * dialog.
     */
    boolean copyMode;

    private ActionManagerService actionManagerService;

    /**
     * Set just before every explicit finish() so that onDestroy does not run its implicit save or
     * cancel a second time.
     */
    boolean finishing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        actionManagerService = ActionManagerServiceHolder.instance.getService();

        // Without the service nothing can be loaded or saved, so the screen closes at once.
        // onDestroy later checks the same null to skip all teardown.
        if (actionManagerService == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Service seems not to be running, unable to edit condition");
            }
            Toast.makeText(ConditionActivity.this, R.string.automagic_service_is_not_running, Toast.LENGTH_LONG).show();

            finish();
            return;
        }

        setContentView(R.layout.condition_activity);

        // The launching intent provides the name of the condition to edit, the copy flag and
        // optionally the class name of a type to preselect for a new condition.
        String conditionName = getIntent().getStringExtra("condition.name");
        copyMode = getIntent().getBooleanExtra("copy", false);

        String conditionClassname = getIntent().getStringExtra("preselectedConditionType");
        Class<? extends Condition> preselectedConditionClass = null;

        if (conditionClassname != null) {
            Class<?> aClass = Reflections.loadClass(conditionClassname);
            //noinspection unchecked
            preselectedConditionClass = (Class<? extends Condition>) aClass;
        }

        existingCondition = actionManagerService.getCondition(conditionName);

        supportHintView = (TextView) findViewById(R.id.support_hint_text_view);
        disclaimerView = (TextView) findViewById(R.id.disclaimer_text_view);
        defaultNameCheckBox = (CheckBox) findViewById(R.id.default_name_check_box);
        nameEditText = (EditText) findViewById(R.id.name_edit_text);

        final Spinner typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        final List<String> localizedNames = new ArrayList<String>(
                ComponentRegistry.instance.getConditionClassesByLocalizedName().keySet());
        // DoNothingCondition is taken out of the choices and the rest are sorted
        // case-insensitively. Positions in localizedNames therefore match spinner positions, and
        // every type lookup below relies on that.
        localizedNames.remove(ComponentRegistry.instance.getConditionLocalizedNamesByClass().get(DoNothingCondition.class));
        Collections.sort(localizedNames, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, localizedNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerAdapter);

        boolean defaultChecked = true;

        if (existingCondition != null) {
            // In copy mode the copy suffix is appended to the proposed name, so the copy starts
            // with a different name from the original.
            nameEditText.setText(copyMode ? conditionName + getString(R.string.copy_suffix) : conditionName);
            typeSpinner.setSelection(localizedNames.indexOf(
                    ComponentRegistry.instance.getConditionLocalizedNamesByClass().get(existingCondition.getClass())));
            // The same class as the existing condition is instantiated fresh; its settings are
            // loaded into the views later by initView, which receives existingCondition.
            currentCondition = Reflections.createInstance(existingCondition.getClass());
            defaultChecked = existingCondition.isUseDefaultName();

            // Counts condition nodes, not flows: one flow using the condition in two nodes plus
            // another using it once gives 3, which selects the multiple-usage title and shows the
            // clickable hint.
            int usageCount = 0;

            Map<Flow, Set<ConditionNode>> flowSetMap = actionManagerService.getFlowsUsingCondition(existingCondition);
            for (Map.Entry<Flow, Set<ConditionNode>> flowSetEntry : flowSetMap.entrySet()) {
                usageCount += flowSetEntry.getValue().size();
            }

            if (usageCount == 0) {
                setTitle("Condition " + getString(R.string.flow_usage_zero));
            } else if (usageCount == 1) {
                setTitle("Condition " + getString(R.string.flow_usage_one));
            } else {
                setTitle("Condition " + getString(R.string.flow_usage_multiple, String.valueOf(usageCount)));

                TextView flowUsageTextView = (TextView) findViewById(R.id.flow_usage_text_view);
                flowUsageTextView.setText(getString(R.string.multiple_usage_condition_hint, String.valueOf(usageCount)));
                flowUsageTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NotNull View v) {
                        showMultipleUsageDialog();
                    }
                });
                flowUsageTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // Proposes a numbered name from the current condition count, e.g. with 4 conditions
            // the field shows "Condition 5".
            String newConditionName = "Condition " + (actionManagerService.getConditions().size() + 1);
            nameEditText.setText(newConditionName);

            if (preselectedConditionClass != null) {
                typeSpinner.setSelection(localizedNames.indexOf(
                        ComponentRegistry.instance.getConditionLocalizedNamesByClass().get(preselectedConditionClass)));
                // With no preselected type, the spinner's default position decides which class is
                // instantiated.
                currentCondition = Reflections.createInstance(ComponentRegistry.instance.getConditionClassesByLocalizedName()
                        .get(localizedNames.get(typeSpinner.getSelectedItemPosition())));
                defaultChecked = true;
            } else {
                currentCondition = Reflections.createInstance(ComponentRegistry.instance.getConditionClassesByLocalizedName()
                        .get(localizedNames.get(typeSpinner.getSelectedItemPosition())));
            }
        }

        // After recreation the type saved in onSaveInstanceState wins over the intent, so a type
        // the user switched to survives, e.g., a rotation. An unknown class name is rethrown as
        // AppException.
        if (savedInstanceState != null) {
            String typeName = savedInstanceState.getString("type");
            try {
                currentCondition = Reflections.createInstance(Class.forName(typeName));
            } catch (ClassNotFoundException e) {
                throw new AppException(e);
            }

            typeSpinner.setSelection(localizedNames.indexOf(
                    ComponentRegistry.instance.getConditionLocalizedNamesByClass().get(currentCondition.getClass())));
        }

        // With the default name in use, the field is locked and shows whatever name
        // setConditionName supplies.
        defaultNameCheckBox.setChecked(defaultChecked);
        nameEditText.setEnabled(!defaultChecked);
        nameEditText.setFocusableInTouchMode(!defaultChecked);

        defaultNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                nameEditText.setEnabled(!defaultNameCheckBox.isChecked());
                nameEditText.setFocusableInTouchMode(!defaultNameCheckBox.isChecked());

                if (defaultNameCheckBox.isChecked()) {
                    // Re-checking the box discards the typed name and restores the last name
                    // reported through setConditionName.
                    nameEditText.setText(ConditionActivity.this.conditionName);
                    nameEditText.clearFocus();
                }
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                String localizedName = localizedNames.get(typeSpinner.getSelectedItemPosition());
                //noinspection unchecked
                Class<? extends Condition> selectedConditionType =
                        ComponentRegistry.instance.getConditionClassesByLocalizedName().get(localizedName);

                // Callbacks for the type that is already current are ignored, so the initial
                // selection callback does not rebuild the views or drop the loaded settings.
                if (!selectedConditionType.equals(currentCondition.getClass())) {
                    try {
                        // initLayout is called on the outgoing condition before it is replaced;
                        // its failures are only logged, so switching types still proceeds.
                        currentCondition.initLayout(ConditionActivity.this, typeSpecificContainer);
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not destroy UI", e);
                        }
                    }
                    currentCondition = Reflections.createInstance(selectedConditionType);
                    refreshUi();
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // This must be assigned before refreshUi below and before any spinner callback uses it.
        typeSpecificContainer = (LinearLayout) findViewById(R.id.type_specific_components);
        final Button saveButton = (Button) findViewById(R.id.save_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        Button helpButton = (Button) findViewById(R.id.help_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                save(true);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                cancel(true);
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                openHelp();
            }
        });

        // Builds the first type-specific views for whichever condition was chosen above.
        refreshUi();
    }

    /**
     * Runs only for an existing condition. It lists each flow that uses it and offers to switch to
     * copy mode so that other flows keep the shared original.
     */
    final void showMultipleUsageDialog() {
        if (existingCondition != null) {
            Map<Flow, Set<ConditionNode>> flowSetMap = actionManagerService.getFlowsUsingCondition(existingCondition);

            StringBuilder sb = new StringBuilder(200);
            for (Map.Entry<Flow, Set<ConditionNode>> entry : flowSetMap.entrySet()) {
                // Flow names are HTML-escaped because the message is rendered with Html.fromHtml.
                // For example, flow A with two nodes and B with one yield "-<b>A</b>
                // [..2..]<br/>-<b>B</b><br/>".
                sb.append("-<b>").append(TextUtils.htmlEncode(entry.getKey().getDisplayText()))
                        .append("</b>");

                if (entry.getValue().size() > 1) {
                    sb.append(" [")
                            .append(getString(R.string.reuse_existing_condition_times,
                                    String.valueOf(entry.getValue().size())))
                            .append(']');
                }

                sb.append("<br/>");
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.multiple_usage_condition_title)
                    .setMessage(Html.fromHtml(getString(R.string.multiple_usage_condition_message, sb.toString())))
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NotNull DialogInterface dialog, int whichButton) {
                                    // Accepting turns later saves into adds of a new condition and
                                    // hides the hint, since it no longer applies.
                                    copyMode = true;
                                    ((TextView) findViewById(R.id.flow_usage_text_view)).setVisibility(View.GONE);
                                }
                            }
                    )
                    .setNeutralButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NotNull DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create()
                    .show();
        }
    }

    /**
     * The help page is chosen from the registry key of the current type, prefixed with
     * "condition_".
     */
    final void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        String key = ComponentRegistry.instance.getConditionKeysByClass().get(currentCondition.getClass());
        intent.putExtra("url", HelpActivity.getHelpUrl("condition_" + key));
        startActivity(intent);
    }

    @NotNull
    public ActionManagerService getActionManagerService() {
        return actionManagerService;
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        // Only the condition class is stored; onCreate uses it to recreate and reselect the type.
        super.onSaveInstanceState(outState);
        outState.putString("type", currentCondition.getClass().getName());
    }

    /**
     * Rebuilds everything that depends on the current type: the support hint, the disclaimer and
     * the type-specific views.
     */
    final void refreshUi() {
        SupportHint supportHint = currentCondition.getClass().getAnnotation(SupportHint.class);
        if (supportHint == null) {
            // The hint is shown only for classes annotated with SupportHint; UNOFFICIAL gets its
            // own text and every other value gets the root text.
            supportHintView.setVisibility(View.GONE);
        } else {
            supportHintView.setText(
                    (supportHint.value() == SupportHintType.UNOFFICIAL) ? R.string.support_hint_unofficial : R.string.support_hint_root);
            supportHintView.setVisibility(View.VISIBLE);
        }

        // A null disclaimer hides the view; WARNING uses the warning background and any other type
        // uses the info background.
        Disclaimer disclaimerText = currentCondition.getHelpContext(this);
        if (disclaimerText == null) {
            disclaimerView.setVisibility(View.GONE);
        } else {
            disclaimerView.setBackgroundColor(getResources().getColor(
                    (disclaimerText.getDisclaimerType() == DisclaimerType.WARNING) ? R.color.disclaimer_warning_background : R.color.disclaimer_info_background));
            disclaimerView.setText(disclaimerText.getText());
            disclaimerView.setVisibility(View.VISIBLE);
        }

        // Old views are removed first so that the new type's views do not stack onto the previous
        // ones.
        typeSpecificContainer.removeAllViews();
        currentCondition.initView(this, typeSpecificContainer, existingCondition);

        HelpButtons.setupHelpButtons(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results of activities started by the type-specific views are handed straight to the
        // current condition with its container.
        currentCondition.onActivityResult(this, typeSpecificContainer, requestCode, resultCode, data);
    }

    /**
     * The field is always updated, but the visible name only follows when the default-name box is
     * checked, so a custom name typed by the user is not overwritten.
     */
    public void setConditionName(@NotNull String conditionName) {
        if (defaultNameCheckBox.isChecked()) {
            this.conditionName = conditionName;
            nameEditText.setText(conditionName);
        } else {
            this.conditionName = conditionName;
        }
    }

    /**
     * Copies the views, the name and the default-name flag into currentCondition, then commits
     * only if the service allows the add or rename. finishAfter false is the silent path used by
     * onDestroy, which never shows a dialog.
     */
    public void save(final boolean finishAfter) {
        currentCondition.readView(typeSpecificContainer);
        currentCondition.setDisplayText(nameEditText.getText().toString());
        currentCondition.setUseDefaultName(defaultNameCheckBox.isChecked());

        if (!finishAfter) {
            // When the service refuses, nothing is committed here and no message is shown.
            if (existingCondition == null || copyMode) {
                if (actionManagerService.canAddCondition(currentCondition)) {
                    commitCondition(finishAfter);
                }
            } else if (actionManagerService.canRenameCondition(existingCondition, currentCondition)) {
                commitCondition(finishAfter);
            }
        } else {
            // On success the commit finishes the activity, so the code below runs only after a
            // refused add or rename.
            if (existingCondition == null || copyMode) {
                if (actionManagerService.canAddCondition(currentCondition)) {
                    commitCondition(finishAfter);
                    return;
                }
            } else if (actionManagerService.canRenameCondition(existingCondition, currentCondition)) {
                commitCondition(finishAfter);
                return;
            }

            // If the refusal matches an existing condition with the same name, the user may return
            // that condition instead. When there is no such condition, nothing further happens and
            // the screen stays open.
            final Condition sameNameCondition = actionManagerService.getCondition(currentCondition.getDisplayText());
            if (sameNameCondition != null) {
                new AlertDialog.Builder(ConditionActivity.this)
                        .setTitle(R.string.reuse_existing_condition_title)
                        .setMessage(R.string.reuse_existing_condition_message)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(@NotNull DialogInterface dialog, int whichButton) {
                                        // Reusing returns the other condition's name as the
                                        // result; currentCondition itself is not stored.
                                        Intent intent = new Intent();
                                        intent.putExtra("condition.name", sameNameCondition.getDisplayText());
                                        ConditionActivity.this.setResult(RESULT_OK, intent);

                                        finishing = true;
                                        finish();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(@NotNull DialogInterface dialog, int whichButton) {
                                    }
                                }
                        )
                        .create()
                        .show();
            }
        }
    }

    private void commitCondition(boolean finishAfter) {
        // The same add-or-rename choice as in save, so the check and the commit always target the
        // same operation.
        if (existingCondition == null || copyMode) {
            actionManagerService.addCondition(currentCondition);
        } else {
            actionManagerService.renameCondition(existingCondition, currentCondition);
        }

        // The result is set even when the activity stays open, so a later implicit finish still
        // reports the committed name.
        Intent retIntent = new Intent();
        retIntent.putExtra("condition.name", currentCondition.getDisplayText());
        setResult(RESULT_OK, retIntent);

        if (finishAfter) {
            finishing = true;
            finish();
        }
    }

    /**
     * The "back_behavior" preference selects saving, cancelling or, for any other value including
     * the default "ASK", a dialog.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String behavior = prefs.getString("back_behavior", "ASK");

        if ("SAVE".equals(behavior)) {
            save(true);
        } else if ("CANCEL".equals(behavior)) {
            cancel(true);
        } else {
            // Yes saves, No discards, and Cancel closes the dialog while staying on the screen.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.save_changes_title)
                    .setMessage(R.string.save_changes_message)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NotNull DialogInterface dialog, int whichButton) {
                                    save(true);
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NotNull DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .setNeutralButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NotNull DialogInterface dialog, int whichButton) {
                                    cancel(true);
                                }
                            }
                    )
                    .create()
                    .show();
        }
    }

    /**
     * Reports RESULT_CANCELED; nothing is written to the service.
     */
    public void cancel(boolean finishAfter) {
        setResult(RESULT_CANCELED);

        if (finishAfter) {
            finishing = true;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Skipped when onCreate closed early without the service, because the views and
        // currentCondition were never set up.
        if (actionManagerService != null) {
            try {
                // Same teardown hook as used on a type change; errors are logged so that
                // destruction continues.
                currentCondition.initLayout(this, typeSpecificContainer);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not destroy UI", e);
                }
            }

            // Runs only when the activity is finishing by some route other than save, cancel or
            // the reuse choice. A "CANCEL" preference discards; every other value, including
            // "ASK", saves silently, because no dialog can be shown during destruction.
            if (isFinishing() && !finishing) {
                String behavior = PreferenceManager.getDefaultSharedPreferences(this).getString("back_behavior", "ASK");
                if ("CANCEL".equals(behavior)) {
                    cancel(false);
                } else {
                    save(false);
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item ids 80, 81 and 84 are matched in onOptionsItemSelected; any other id is passed
        // on as unhandled.
        menu.add(Menu.NONE, 80, Menu.NONE, R.string.menu_pick_variable)
                .setIcon(R.drawable.ic_menu_add);
        menu.add(Menu.NONE, 81, Menu.NONE, R.string.menu_execute)
                .setIcon(R.drawable.ic_menu_play_clip);
        menu.add(Menu.NONE, 84, Menu.NONE, R.string.menu_log).setIcon(R.drawable.ic_menu_show_list);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case 80: {
                VariableDialog.showVariableDialog(this, false);
                break;
            }
            case 84: {
                startActivity(new Intent(this, LogActivity.class));
                break;
            }
            case 81: {
                runManualTest();

                break;
            }
            default: {
                // Returning false leaves unknown items to other handlers.
                result = false;
                break;
            }
        }

        return result;
    }

    // Runs the condition in a temporary flow that only contains this condition
    private void runManualTest() {
        // The views are read so that the test uses unsaved edits; only the name is also set here,
        // and nothing is committed to the service.
        currentCondition.readView(typeSpecificContainer);
        currentCondition.setDisplayText(nameEditText.getText().toString());

        final Flow manualTestFlow = new Flow();
        // The throwaway flow gets a fixed name and its own listener, and it is never registered
        // with the service.
        manualTestFlow.setStopped(true);
        manualTestFlow.setDisplayText("Manual Test");
        // Only onConditionEvaluated reacts; all other callbacks are deliberately empty.
        manualTestFlow.addExecutionListener(new FlowExecutionListener() {
            @Override
            public void onNodeEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                                      @NotNull ExecutionContext executionContext) {
            }

            @Override
            public void onActionEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                                        @NotNull Connection connection, @NotNull Action action,
                                        @NotNull ExecutionContext executionContext) {
            }

            @Override
            public void onConditionEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                                           @NotNull Connection connection, @NotNull Condition condition,
                                           @NotNull ExecutionContext executionContext) {
            }

            @Override
            public void onActionFailed(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                                       @NotNull Connection connection, @NotNull Action action, @Nullable Throwable throwable,
                                       @NotNull ExecutionContext executionContext) {
            }

            @Override
            public void onConditionEvaluated(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                                             @NotNull Connection connection, @NotNull Condition condition, boolean result,
                                             @Nullable Throwable throwable, @NotNull ExecutionContext executionContext) {
                // Hides the progress indicator switched on before execute, whatever the outcome.
                setProgressBarIndeterminateVisibility(false);

                if (throwable == null) {
                    if (result) {
                        Toast.makeText(ConditionActivity.this, R.string.condition_ended_with_true, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ConditionActivity.this, R.string.condition_ended_with_false, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String throwableMessage = throwable.getMessage();
                    // An exception with a null or empty message is reported by its simple class
                    // name instead.
                    if (throwableMessage == null || "".equals(throwableMessage)) {
                        throwableMessage = throwable.getClass().getSimpleName();
                    }
                    Toast.makeText(ConditionActivity.this,
                            getString(R.string.condition_executed_error_toast, throwableMessage), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNodeExited(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                                     @NotNull ExecutionContext executionContext, boolean terminate) {
            }
        });

        // A named trigger serves both as the flow's start item and as the trigger recorded in the
        // execution context.
        final NamedTrigger dummyNamedTrigger = new NamedTrigger("Manual Test");

        final ConditionNode conditionNode = new ConditionNode(manualTestFlow, currentCondition);

        // The connection starts at the condition node, and it is linked into the start container
        // below so that execution reaches the condition.
        final Connection dummyConnection = new Connection(conditionNode, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH);
        // The context uses the live service and its global variables, so the condition sees the
        // same variables as real flow runs.
        final ExecutionContext executionContext =
                new ExecutionContext(actionManagerService, dummyNamedTrigger, actionManagerService.getGlobalVariables());
        manualTestFlow.getStartContainer().addItem(dummyNamedTrigger);
        manualTestFlow.getStartContainer().addLink(dummyConnection);

        // The indicator relies on the progress window feature requested in onCreate and is cleared
        // in onConditionEvaluated.
        setProgressBarIndeterminateVisibility(true);

        manualTestFlow.execute(executionContext);
    }
}
