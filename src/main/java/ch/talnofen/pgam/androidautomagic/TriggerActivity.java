/*
 * Hosts the screen that creates, edits or copies one trigger, backed by the running
 * ActionManagerService. onCreate reads the intent extras, picks or rebuilds a Trigger instance of
 * the type shown in the spinner, and wires the buttons; updateUi then redraws the type-specific
 * area whenever that instance changes. Saving copies the form into the trigger, then either adds
 * it or renames the existing one, and returns its name plus a removal flag as the activity result.
 * The skipSave flag links the explicit save and cancel paths to onDestroy: when it is unset,
 * onDestroy saves or cancels without a dialog, following the back_behavior preference.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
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
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.HelpButtons;
import ch.talnofen.pgam.androidautomagic.util.Reflections;
import ch.talnofen.pgam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.pgam.androidautomagic.util.annotation.SupportHintType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edit Trigger.
 */
public class TriggerActivity extends Activity {
    /**
     * Shared with the anonymous listeners, which is why it is package-visible rather than private.
     */
    @NonNls
    static final Logger logger = Logger.getLogger(TriggerActivity.class.getName());

    /**
     * Working instance of the type selected in the spinner; a fresh instance replaces it on every
     * type change or recreation, so the type-specific form is what carries the user's edits.
     */
    @NotNull
    Trigger trigger;
    @NotNull
    LinearLayout typeSpecificLayout;
    /**
     * Trigger looked up by the "trigger.name" extra; null when a new trigger is being created.
     */
    @Nullable
    private Trigger existingTrigger;
    @NotNull
    private TextView supportHintTextView;
    @NotNull
    private TextView disclaimerTextView;
    /**
     * Last name passed to setDefaultName; restored into the name field whenever the checkbox is
     * re-checked.
     */
    @NotNull
    String defaultName;
    @NotNull
    CheckBox defaultNameCheckBox;
    @NotNull
    EditText nameEditText;
    /**
     * When true, saving adds a new trigger instead of renaming existingTrigger.
     */
    boolean copy;
    /**
     * Sent back in the result intent; starts equal to copy and is also set by accepting the
     * multiple-usage dialog.
     */
    boolean removeOtherTriggers;
    private ActionManagerService actionManagerService;
    /**
     * Set by every path that finishes explicitly, so onDestroy does not save or cancel a second
     * time.
     */
    boolean skipSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Without the service nothing can be looked up or stored, so the activity shows a toast
        // and finishes before any field is initialised.
        actionManagerService = ActionManagerServiceHolder.instance.getService();
        if (actionManagerService == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Service seems not to be running, unable to edit trigger");
            }
            Toast.makeText(this, R.string.automagic_service_is_not_running, Toast.LENGTH_LONG).show();
            finish();
        } else {
            setContentView(R.layout.trigger_activity);

            String triggerName = getIntent().getStringExtra("trigger.name");
            copy = getIntent().getBooleanExtra("copy", false);
            // A copied trigger is, by default, reported so the caller can drop the other triggers
            // from its container.
            removeOtherTriggers = copy;
            String preselectedTriggerTypeName = getIntent().getStringExtra("preselectedTriggerType");

            Class<? extends Trigger> preselectedTriggerType = null;
            if (preselectedTriggerTypeName != null) {
                //noinspection unchecked
                preselectedTriggerType = Reflections.loadClass(preselectedTriggerTypeName);
            }

            existingTrigger = actionManagerService.getTrigger(triggerName);

            supportHintTextView = (TextView) findViewById(R.id.support_hint_text_view);
            disclaimerTextView = (TextView) findViewById(R.id.disclaimer_text_view);
            defaultNameCheckBox = (CheckBox) findViewById(R.id.default_name_check_box);
            nameEditText = (EditText) findViewById(R.id.name_edit_text);
            final Spinner typeSpinner = (Spinner) findViewById(R.id.type_spinner);

            boolean defaultNameChecked = true;

            // Spinner entries are the registry's localized names sorted case-insensitively;
            // positions in this list map back to classes through getTriggerClassesByLocalizedName.
            final List<String> localizedTriggerNames = new ArrayList<String>(ComponentRegistry.instance.getTriggerClassesByLocalizedName().keySet());
            Collections.sort(localizedTriggerNames, String.CASE_INSENSITIVE_ORDER);
            ArrayAdapter<String> actionTypeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, localizedTriggerNames);
            actionTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(actionTypeSpinnerAdapter);

            if (existingTrigger != null) {
                // A copy gets the copy suffix appended to the original name; a plain edit keeps
                // the name unchanged.
                nameEditText.setText(copy ? triggerName + getString(R.string.copy_suffix) : triggerName);
                typeSpinner.setSelection(localizedTriggerNames.indexOf(ComponentRegistry.instance.getTriggerLocalizedNamesByClass().get(existingTrigger.getClass())));
                // Only the class is taken from the existing trigger; its settings reach the form
                // through showTriggerInfo, which receives existingTrigger.
                trigger = Reflections.createInstance(existingTrigger.getClass());
                // The checkbox state comes from, and is saved back to, the trigger's enabled flag.
                defaultNameChecked = existingTrigger.getEnabled();

                // Title depends on how many flows use the trigger: 0 and 1 have their own strings,
                // while for example 3 uses the multiple string with "3" and also shows the
                // clickable usage hint.
                int usageCount = actionManagerService.getFlowsUsingTrigger(existingTrigger).size();
                if (usageCount == 0) {
                    setTitle("Trigger " + getString(R.string.flow_usage_zero));
                } else if (usageCount == 1) {
                    setTitle("Trigger " + getString(R.string.flow_usage_one));
                } else {
                    setTitle("Trigger " + getString(R.string.flow_usage_multiple, String.valueOf(usageCount)));

                    final TextView flowUsageTextView = (TextView) findViewById(R.id.flow_usage_text_view);

                    flowUsageTextView.setText(getString(R.string.multiple_usage_trigger_hint, String.valueOf(usageCount)));

                    flowUsageTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMultipleUsageDialog();
                        }
                    });

                    flowUsageTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // Default name for a new trigger is one more than the current count, e.g. 4
                // existing triggers give "Trigger 5".
                int triggerNameIndex = actionManagerService.getTriggers().size() + 1;
                String name = "Trigger " + triggerNameIndex;
                nameEditText.setText(name);

                if (preselectedTriggerType != null) {
                    typeSpinner.setSelection(localizedTriggerNames.indexOf(ComponentRegistry.instance.getTriggerLocalizedNamesByClass().get(preselectedTriggerType)));
                    // Both branches instantiate whatever the spinner now shows; with no
                    // preselection that is position 0, the first name in sorted order.
                    trigger = Reflections.createInstance(ComponentRegistry.instance.getTriggerClassesByLocalizedName().get(localizedTriggerNames.get(typeSpinner.getSelectedItemPosition())));
                } else {
                    trigger = Reflections.createInstance(ComponentRegistry.instance.getTriggerClassesByLocalizedName().get(localizedTriggerNames.get(typeSpinner.getSelectedItemPosition())));
                }
            }

            // After recreation only the type class name survives in the bundle, so a fresh
            // instance of that class is created and the spinner is moved to match.
            if (savedInstanceState != null) {
                String typeClassName = savedInstanceState.getString("type");
                try {
                    @SuppressWarnings("unchecked") Class<? extends Trigger> clazz = (Class<? extends Trigger>) Class.forName(typeClassName);
                    trigger = Reflections.createInstance(clazz);
                } catch (ClassNotFoundException e) {
                    throw new AppException(e);
                }
                typeSpinner.setSelection(localizedTriggerNames.indexOf(ComponentRegistry.instance.getTriggerLocalizedNamesByClass().get(trigger.getClass())));
            }
            // Checked makes the name field read-only and non-focusable; unchecked lets the user
            // type a name.
            defaultNameCheckBox.setChecked(defaultNameChecked);
            nameEditText.setEnabled(!defaultNameChecked);
            nameEditText.setFocusableInTouchMode(!defaultNameChecked);

            defaultNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    nameEditText.setEnabled(!defaultNameCheckBox.isChecked());
                    nameEditText.setFocusableInTouchMode(!defaultNameCheckBox.isChecked());
                    // Re-checking throws away any typed name and restores the last default name.
                    if (defaultNameCheckBox.isChecked()) {
                        nameEditText.setText(defaultName);
                        nameEditText.clearFocus();
                    }
                }
            });

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String triggerName = localizedTriggerNames.get(typeSpinner.getSelectedItemPosition());
                    Class<? extends Trigger> triggerClass = ComponentRegistry.instance.getTriggerClassesByLocalizedName().get(triggerName);
                    // Selecting the already active type does nothing, which also covers the
                    // initial selection matching the instance created above.
                    if (!triggerClass.equals(trigger.getClass())) {
                        try {
                            // The outgoing trigger's populateLayout is called before the new
                            // instance is created; any exception is logged and the type switch
                            // still happens.
                            trigger.populateLayout(TriggerActivity.this, typeSpecificLayout);
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not destroy UI", e);
                            }
                        }
                        trigger = Reflections.createInstance(triggerClass);
                        updateUi();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Must be assigned before the updateUi call below, which clears and refills this
            // layout.
            typeSpecificLayout = (LinearLayout) findViewById(R.id.type_specific_components);

            Button saveButton = (Button) findViewById(R.id.save_button);
            Button cancelButton = (Button) findViewById(R.id.cancel_button);
            Button helpButton = (Button) findViewById(R.id.help_button);

            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    save(true);
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel(true);
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHelp();
                }
            });

            updateUi();
        }
    }

    /**
     * Does nothing for a new trigger; otherwise lists each using flow's display text, HTML-escaped
     * and shown in bold, inside the confirmation message.
     */
    final void showMultipleUsageDialog() {
        if (existingTrigger != null) {
            Map<Flow, ?> flowUsage = actionManagerService.getFlowsUsingTrigger(existingTrigger);

            StringBuilder overviewBuilder = new StringBuilder(200);
            for (Map.Entry<Flow, ?> entry : flowUsage.entrySet()) {
                overviewBuilder.append("-<b>").
                    append(TextUtils.htmlEncode(entry.getKey().getDisplayText())).
                    append("</b><br/>");
            }

            new AlertDialog.Builder(TriggerActivity.this).
                setTitle(R.string.multiple_usage_trigger_title).
                setMessage(Html.fromHtml(getString(R.string.multiple_usage_trigger_message, overviewBuilder.toString()))).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting turns the edit into a copy, hides the usage hint and asks the
                        // caller to remove the other triggers from its container.
                        copy = true;

                        TextView flowUsageTextView = (TextView) findViewById(R.id.flow_usage_text_view);
                        flowUsageTextView.setVisibility(View.GONE);

                        removeOtherTriggers = true;
                    }
                }).
                setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).
                create().
                show();

        }
    }

    /**
     * Help page key is "trigger_" followed by the registry key for the current trigger class.
     */
    final void openHelp() {
        Intent intent = new Intent(TriggerActivity.this, HelpActivity.class);

        @SuppressWarnings("unchecked") Map<Class<?>, String> triggerClassesByTriggerKeys = ComponentRegistry.instance.getTriggerKeysByClass();
        String triggerKey = triggerClassesByTriggerKeys.get(trigger.getClass());

        intent.putExtra("url", HelpActivity.getHelpUrl("trigger_" + triggerKey));
        startActivity(intent);
    }

    @NotNull
    public ActionManagerService getActionManagerService() {
        return actionManagerService;
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the class name is stored; onCreate rebuilds the trigger from it.
        outState.putString("type", trigger.getClass().getName());
    }

    /**
     * Refreshes everything that depends on the current trigger class: support hint, disclaimer and
     * the type-specific form.
     */
    final void updateUi() {
        SupportHint supportHint = trigger.getClass().getAnnotation(SupportHint.class);
        if (supportHint == null) {
            supportHintTextView.setVisibility(View.GONE);
        } else {
            // An UNOFFICIAL hint uses the unofficial text; every other hint value uses the root
            // text.
            supportHintTextView.setText(supportHint.value() == SupportHintType.UNOFFICIAL ? R.string.support_hint_unofficial : R.string.support_hint_root);
            supportHintTextView.setVisibility(View.VISIBLE);
        }

        // A null disclaimer hides the banner; a WARNING disclaimer gets the warning background and
        // any other type the info background.
        Disclaimer disclaimer = trigger.createEditor(TriggerActivity.this);
        if (disclaimer == null) {
            disclaimerTextView.setVisibility(View.GONE);
        } else {
            disclaimerTextView.setBackgroundColor(
                getResources().getColor(disclaimer.getDisclaimerType() == DisclaimerType.WARNING ?
                    R.color.disclaimer_warning_background : R.color.disclaimer_info_background));
            disclaimerTextView.setText(disclaimer.getText());
            disclaimerTextView.setVisibility(View.VISIBLE);
        }
        
        // The previous type's views are removed before the current trigger fills the layout,
        // seeded from existingTrigger when there is one.
        typeSpecificLayout.removeAllViews();
        trigger.showTriggerInfo(TriggerActivity.this, typeSpecificLayout, existingTrigger);

        HelpButtons.setupHelpButtons(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results from activities started by the type-specific form are forwarded to the trigger
        // together with its layout.
        trigger.handleActivityResult(TriggerActivity.this, typeSpecificLayout, requestCode, resultCode, data);
    }

    /**
     * The value is always stored, but it replaces the visible name only while the default-name
     * checkbox is checked.
     */
    public void setDefaultName(String defaultName) {
        if (defaultNameCheckBox.isChecked()) {
            this.defaultName = defaultName;
            nameEditText.setText(defaultName);
        } else {
            this.defaultName = defaultName;
        }
    }

    /**
     * Copies the form into the trigger first, so the availability checks below see the final name.
     * With displayMessageAndFinish false, a trigger that cannot be added or renamed is silently
     * not saved.
     */
    public void save(boolean displayMessageAndFinish) {
        trigger.populateView(typeSpecificLayout);
        trigger.setDisplayText(nameEditText.getText().toString());
        trigger.setEnabled(defaultNameCheckBox.isChecked());

        if (!displayMessageAndFinish) {
            // New triggers and copies are checked with canAddTrigger; plain edits with
            // canRenameTrigger against the original.
            if ((existingTrigger == null || copy) ? actionManagerService.canAddTrigger(trigger) : actionManagerService.canRenameTrigger(existingTrigger, trigger)) {
                saveTrigger(displayMessageAndFinish);
            }
        } else {
            if ((existingTrigger == null || copy) ? actionManagerService.canAddTrigger(trigger) : actionManagerService.canRenameTrigger(existingTrigger, trigger)) {
                saveTrigger(displayMessageAndFinish);
            } else {
                // When saving is refused, a trigger already holding this name can be offered for
                // reuse; if none exists, no dialog is shown and the activity stays open.
                final Trigger existingWithName = actionManagerService.getTrigger(trigger.getDisplayText());
                if (existingWithName != null) {
                    new AlertDialog.Builder(TriggerActivity.this).
                        setTitle(R.string.reuse_existing_trigger_title).
                        setMessage(R.string.reuse_existing_trigger_message).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reuse returns the other trigger's name as the result without
                                // storing the edited one.
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("trigger.name", existingWithName.getDisplayText());
                                resultIntent.putExtra("trigger.remove.other.triggers.from.container", removeOtherTriggers);
                                setResult(RESULT_OK, resultIntent);
                                skipSave = true;
                                finish();
                            }
                        }).
                        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).
                        create().
                        show();
                }
            }
        }
    }

    /**
     * The active state is read from the original before add or rename and reapplied to the stored
     * trigger; a new trigger ends up inactive. With resultIsOk false, the result is still set but
     * the activity is not finished, since onDestroy calls this while already finishing.
     */
    private void saveTrigger(boolean resultIsOk) {
        boolean active = existingTrigger != null && existingTrigger.isActive();
        if (existingTrigger == null || copy) {
            actionManagerService.addTrigger(trigger);
        } else {
            actionManagerService.renameTrigger(existingTrigger, trigger);
        }
        trigger.setActive(active, actionManagerService);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("trigger.name", trigger.getDisplayText());
        resultIntent.putExtra("trigger.remove.other.triggers.from.container", removeOtherTriggers);
        setResult(RESULT_OK, resultIntent);
        if (resultIsOk) {
            skipSave = true;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back_behavior preference defaults to "ASK"; "SAVE" and "CANCEL" act at once, and any
        // other value shows a three-way dialog where the negative button just closes it.
        String backBehavior = PreferenceManager.getDefaultSharedPreferences(this).getString("back_behavior", "ASK");
        if ("SAVE".equals(backBehavior)) {
            save(true);
        } else if ("CANCEL".equals(backBehavior)) {
            cancel(true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                .setTitle(R.string.save_changes_title)
                .setMessage(R.string.save_changes_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(true);
                    }
                })
                .create()
                .show();
        }
    }

    /**
     * The canceled result is set in every case; finishing happens only when the flag is true, so
     * onDestroy can call this without finishing again.
     */
    public void cancel(boolean resultIsCanceled) {
        setResult(RESULT_CANCELED);
        if (resultIsCanceled) {
            skipSave = true;
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // Guards the early-finish path from onCreate, where trigger and the views were never set.
        if (actionManagerService != null) {
            try {
                trigger.populateLayout(TriggerActivity.this, typeSpecificLayout);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not destroy UI", e);
                }
            }
            // A finish that bypassed save and cancel, such as a system-initiated one, is resolved
            // here: "CANCEL" cancels, while "ASK" or "SAVE" saves without a dialog.
            if (isFinishing() && !skipSave) {
                String backBehavior = PreferenceManager.getDefaultSharedPreferences(this).getString("back_behavior", "ASK");
                if ("CANCEL".equals(backBehavior)) {
                    cancel(false);
                } else {
                    save(false);
                }
            }
        }
        super.onDestroy();
    }
}
