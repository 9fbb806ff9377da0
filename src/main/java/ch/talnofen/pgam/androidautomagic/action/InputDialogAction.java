/*
 * An action that pauses a flow to ask the user for input. When it runs, its text settings are
 * resolved against the execution context and queued, together with the flow state, for
 * InputDialogActivity, which the service then starts. writeXml and readXml store the settings as
 * flat child elements of an action element. showSummary builds the editing form, fills it from an
 * existing action, and recomputes the default name and field visibility whenever the form changes.
 * readFromView copies the form back into the fields. buildDefaultName and updateVisibility serve
 * both the stored settings and the live form, so the name preview and the saved name are built the
 * same way.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.InputDialogActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.Duration;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The title, prompt, input values and both default values are raw text that may contain
 * placeholders; they are resolved only in execute, so the stored values stay unchanged between
 * runs.
 */
public class InputDialogAction extends BaseAction {

    /** Title */
    @NotNull
    private String title = "";

    /** type */
    @NotNull
    private InputDialogType type = InputDialogType.TEXT;

    /** prompt */
    @NotNull
    private String prompt = "";

    /** input values */
    @NotNull
    private String inputValues = "";

    /** default Value */
    @NotNull
    private String defaultValue = "";

    /** timeout enabled */
    private boolean timeoutEnabled = false;

    /** Timeout */
    private long timeout = 60L * 1000L; // a minute

    /** default Value on Timeout */
    @NotNull
    private String defaultValueOnTimeout = "";

    /**
     * The name comes from the stored fields. showSummary calls the same builder with the form's
     * current values, so the preview matches what will be saved.
     */
    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, title, type, prompt, inputValues, defaultValue, timeoutEnabled, timeout, defaultValueOnTimeout);
    }

    /**
     * The details part depends on the type: TEXT and PASSWORD use the prompt, and SINGLE_CHOICE
     * uses the input values. The timeout text is appended only when enabled. Example: type TEXT,
     * prompt "Name?", timeout enabled at 60000 gives details "Name? (" + Duration.format(60000) +
     * ")". With an empty prompt the result starts with a space, which the trim below removes.
     */
    @NotNull
    final String buildDefaultName(@NotNull Context context, String title, InputDialogType type, String prompt, String inputValues, String defaultValue, boolean timeoutEnabled, long timeout, String defaultValueOnTimeout) {
        StringBuilder details = new StringBuilder(128);
        switch (type) {
            case TEXT:
            case PASSWORD:
                details.append(prompt)
                        .append(timeoutEnabled ? " (" + Duration.format(timeout) + ")" : "");
                break;
            case SINGLE_CHOICE:
                details.append(inputValues)
                        .append(timeoutEnabled ? " (" + Duration.format(timeout) + ")" : "");
                break;
        }

        // The key is built from the enum constant's name, for example
        // "InputDialogType.SINGLE_CHOICE", so renaming a constant also changes its lookup key and
        // its stored XML value.
        String typeString = LocalizedText.translate("InputDialogType." + type.name()); // NON-NLS: Not for translation
        // The resource string is formatted with three arguments in this order: title, translated
        // type, and trimmed details. If the prompt is empty and the timeout is off, details is the
        // empty string.
        return context.getString(R.string.action_input_dialog_default_name, title, typeString, details.toString().trim());
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public InputDialogType getType() {
        return type;
    }

    public void setType(@NotNull InputDialogType type) {
        this.type = type;
    }

    @NotNull
    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(@NotNull String prompt) {
        this.prompt = prompt;
    }

    @NotNull
    public String getInputValues() {
        return inputValues;
    }

    public void setInputValues(@NotNull String inputValues) {
        this.inputValues = inputValues;
    }

    @NotNull
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(@NotNull String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public void setTimeoutEnabled(boolean timeoutEnabled) {
        this.timeoutEnabled = timeoutEnabled;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * No range check is made; the value is stored and formatted as given.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @NotNull
    public String getDefaultValueOnTimeout() {
        return defaultValueOnTimeout;
    }

    public void setDefaultValueOnTimeout(@NotNull String defaultValueOnTimeout) {
        this.defaultValueOnTimeout = defaultValueOnTimeout;
    }

    /**
     * This does not call flow.onActionEnd itself. The request and the flow state are handed
     * to InputDialogActivity, which holds them for the flow.
     */
    @Override
    public void execute(@NotNull final Flow flow, final @NotNull FlowExecutionContext flowExecutionContext, final @NotNull Connection arrivingConnection, final @NotNull Node currentNode, @NotNull final ExecutionContext executionContext) {
        // Placeholders are resolved here on every run, in this execution context. Type,
        // timeoutEnabled and timeout are passed through unformatted.
        String pTitle = PlaceholderFormatter.format(executionContext, title);
        String pPrompt = PlaceholderFormatter.format(executionContext, prompt);
        String pInputValues = PlaceholderFormatter.format(executionContext, inputValues);
        String pDefaultValue = PlaceholderFormatter.format(executionContext, defaultValue);
        String pDefaultValueOnTimeout = PlaceholderFormatter.format(executionContext, defaultValueOnTimeout);

        // The cast fails with ClassCastException if this action is reached through a node that is
        // not an ActionNode. The request is queued before the activity is started.
        InputDialogActivity.enqueue(pTitle, type, pPrompt, pInputValues, pDefaultValue, timeoutEnabled, timeout, pDefaultValueOnTimeout, flow, flowExecutionContext, arrivingConnection, this, (ActionNode) currentNode, executionContext);

        // The service is the context here. Android requires FLAG_ACTIVITY_NEW_TASK when an
        // activity is started from a context that is not an activity.
        final Intent startIntent = new Intent(executionContext.getActionManagerService(), InputDialogActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        executionContext.getActionManagerService()
                .startActivity(startIntent);
    }

    /**
     * Each setting becomes one sibling element with no namespace, in a fixed order. The type is
     * stored by enum name, and booleans and the timeout are stored as decimal strings. readXml
     * matches the same element names.
     */
    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "title").text(title).endTag("", "title");
        serializer.startTag("", "inputDialogType").text(type.name()).endTag("", "inputDialogType");
        serializer.startTag("", "prompt").text(prompt).endTag("", "prompt");
        serializer.startTag("", "inputValues").text(inputValues).endTag("", "inputValues");
        serializer.startTag("", "defaultValue").text(defaultValue).endTag("", "defaultValue");
        serializer.startTag("", "timeoutEnabled").text(String.valueOf(timeoutEnabled)).endTag("", "timeoutEnabled");
        serializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
        serializer.startTag("", "defaultValueOnTimeout").text(defaultValueOnTimeout).endTag("", "defaultValueOnTimeout");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the element whose text is being read. It is null between elements, so
        // whitespace text outside a property element is ignored.
        String currentPropertyName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                currentPropertyName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Clearing the name here stops text that follows a closing tag from overwriting
                // the last property read.
                currentPropertyName = null;

                // Reading stops at the end of the enclosing action element, so the caller resumes
                // right after this action.
                if ("action".equals(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                // Element names not listed below are skipped. An element with no text produces no
                // TEXT event, so its field keeps its current value.
                if (currentPropertyName != null) {
                    if ("useDefaultName".equals(currentPropertyName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentPropertyName)) {
                        name = text;
                    } else if ("title".equals(currentPropertyName)) {
                        title = text;
                    } else if ("inputDialogType".equals(currentPropertyName)) {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // InputDialogType constant.
                        type = InputDialogType.valueOf(text);
                    } else if ("prompt".equals(currentPropertyName)) {
                        prompt = text;
                    } else if ("inputValues".equals(currentPropertyName)) {
                        inputValues = text;
                    } else if ("defaultValue".equals(currentPropertyName)) {
                        defaultValue = text;
                    } else if ("timeoutEnabled".equals(currentPropertyName)) {
                        timeoutEnabled = Boolean.parseBoolean(text);
                    } else if ("timeout".equals(currentPropertyName)) {
                        // 60000 is passed as the default, the same one-minute value used by the
                        // field initializer and the form.
                        timeout = NumberInputs.parseLongOrDefault(text, 60L * 1000L);
                    } else if ("defaultValueOnTimeout".equals(currentPropertyName)) {
                        defaultValueOnTimeout = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // Without this break a document that ends before the action's end tag would loop
                // forever, because next keeps returning END_DOCUMENT.
                break;
            }
        }
    }

    /**
     * action may be null or of another class. Only an InputDialogAction fills the form; otherwise
     * the layout's own defaults are kept.
     */
    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull final ViewGroup actionPropertiesContentViewGroup, final Action action) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated directly into the given group, so the findViewById calls below
        // search inside it.
        inflater.inflate(R.layout.action_input_dialog, actionPropertiesContentViewGroup);

        final EditText titleEditText = (EditText) actionPropertiesContentViewGroup.findViewById(R.id.title_edit_text);
        final Spinner inputTypeSpinner = (Spinner) actionPropertiesContentViewGroup.findViewById(R.id.input_dialog_type_spinner);
        final TextView promptTextView = (TextView) actionPropertiesContentViewGroup.findViewById(R.id.prompt_text_view);
        final EditText promptEditText = (EditText) actionPropertiesContentViewGroup.findViewById(R.id.prompt_edit_text);
        final TextView inputValuesTextView = (TextView) actionPropertiesContentViewGroup.findViewById(R.id.input_values_text_view);
        final EditText inputValuesEditText = (EditText) actionPropertiesContentViewGroup.findViewById(R.id.input_values_edit_text);
        final EditText defaultValueEditText = (EditText) actionPropertiesContentViewGroup.findViewById(R.id.default_value_edit_text);
        final CheckBox timeoutEnabledCheckBox = (CheckBox) actionPropertiesContentViewGroup.findViewById(R.id.timeout_enabled_check_box);
        final TextView durationTextView = (TextView) actionPropertiesContentViewGroup.findViewById(R.id.duration_text_view);
        final EditText durationEditText = (EditText) actionPropertiesContentViewGroup.findViewById(R.id.duration_edit_text);
        final TextView defaultValueOnTimeoutTextView = (TextView) actionPropertiesContentViewGroup.findViewById(R.id.default_value_on_timeout_text_view);
        final EditText defaultValueOnTimeoutEditText = (EditText) actionPropertiesContentViewGroup.findViewById(R.id.default_value_on_timeout_edit_text);

        // The labels are built in enum declaration order, so a spinner position equals the type's
        // ordinal. setSelection(ordinal) here and every values()[position] lookup in this class
        // rely on that.
        InputDialogType[] inputDialogTypeValues = InputDialogType.values();
        String[] inputDialogTypes = new String[inputDialogTypeValues.length];
        for (int i = 0; i < inputDialogTypeValues.length; i++) {
            InputDialogType type = inputDialogTypeValues[i];
            inputDialogTypes[i] = LocalizedText.translate("InputDialogType." + type.name()); // NON-NLS: Not for translation
        }
        final ArrayAdapter<String> inputTypeSpinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, inputDialogTypes);
        inputTypeSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputTypeSpinner.setAdapter(inputTypeSpinnerArrayAdapter);

        if (action instanceof InputDialogAction) {
            InputDialogAction inputAction = (InputDialogAction) action;
            titleEditText.setText(inputAction.getTitle());
            inputTypeSpinner.setSelection(inputAction.getType().ordinal());
            promptEditText.setText(inputAction.getPrompt());
            inputValuesEditText.setText(inputAction.getInputValues());
            defaultValueEditText.setText(inputAction.getDefaultValue());
            timeoutEnabledCheckBox.setChecked(inputAction.isTimeoutEnabled());
            // The stored timeout is shown through Duration.format and read back later with
            // NumberInputs.readLong.
            durationEditText.setText(Duration.format(inputAction.getTimeout()));
            defaultValueOnTimeoutEditText.setText(inputAction.getDefaultValueOnTimeout());
        } else {
            // For a new action, only the duration field gets a starting value: the one-minute
            // default.
            durationEditText.setText(Duration.format(60L * 1000L));
        }

        ScriptHighlighter.highlight(titleEditText);
        ScriptHighlighter.highlight(promptEditText);
        ScriptHighlighter.highlight(inputValuesEditText);
        ScriptHighlighter.highlight(defaultValueEditText);
        ScriptHighlighter.highlight(defaultValueOnTimeoutEditText);

        // The visibility is set once before any listener is attached, so the form opens showing
        // only the fields for the selected type and checkbox state.
        updateVisibility(inputTypeSpinner, timeoutEnabledCheckBox, promptTextView, promptEditText, inputValuesTextView, inputValuesEditText, durationTextView, durationEditText, defaultValueOnTimeoutTextView, defaultValueOnTimeoutEditText);

        timeoutEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The name is built from the form's current contents, not from the fields, so it
                // reflects edits that are not saved yet. An unreadable duration counts as 60000.
                activity.setDefaultName(buildDefaultName(activity, titleEditText.getText().toString(), InputDialogType.values()[inputTypeSpinner.getSelectedItemPosition()], promptEditText.getText().toString(), inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox.isChecked(), NumberInputs.readLong(durationEditText, 60L * 1000L), defaultValueOnTimeoutEditText.getText().toString()));
                // Ticking the checkbox shows or hides the duration and timeout-default fields.
                updateVisibility(inputTypeSpinner, timeoutEnabledCheckBox, promptTextView, promptEditText, inputValuesTextView, inputValuesEditText, durationTextView, durationEditText, defaultValueOnTimeoutTextView, defaultValueOnTimeoutEditText);
            }
        });

        // A change of type swaps the prompt field for the input-values field and back, and changes
        // which text forms the name details.
        inputTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                activity.setDefaultName(buildDefaultName(activity, titleEditText.getText().toString(), InputDialogType.values()[inputTypeSpinner.getSelectedItemPosition()], promptEditText.getText().toString(), inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox.isChecked(), NumberInputs.readLong(durationEditText, 60L * 1000L), defaultValueOnTimeoutEditText.getText().toString()));
                updateVisibility(inputTypeSpinner, timeoutEnabledCheckBox, promptTextView, promptEditText, inputValuesTextView, inputValuesEditText, durationTextView, durationEditText, defaultValueOnTimeoutTextView, defaultValueOnTimeoutEditText);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        // One watcher instance is shared by all six text fields, so an edit in any of them
        // rebuilds the whole name.
        TextWatcher nameWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, titleEditText.getText().toString(), InputDialogType.values()[inputTypeSpinner.getSelectedItemPosition()], promptEditText.getText().toString(), inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox.isChecked(), NumberInputs.readLong(durationEditText, 60L * 1000L), defaultValueOnTimeoutEditText.getText().toString()));

                updateVisibility(inputTypeSpinner, timeoutEnabledCheckBox, promptTextView, promptEditText, inputValuesTextView, inputValuesEditText, durationTextView, durationEditText, defaultValueOnTimeoutTextView, defaultValueOnTimeoutEditText);
            }
        };

        titleEditText.addTextChangedListener(nameWatcher);
        promptEditText.addTextChangedListener(nameWatcher);
        inputValuesEditText.addTextChangedListener(nameWatcher);
        defaultValueEditText.addTextChangedListener(nameWatcher);
        // A duration change alters the name only while the timeout is enabled, because
        // buildDefaultName ignores the timeout otherwise.
        durationEditText.addTextChangedListener(nameWatcher);
        defaultValueOnTimeoutEditText.addTextChangedListener(nameWatcher);

        // Sets the initial name after the form has been filled; setText calls made before the
        // listeners were attached did not trigger it.
        activity.setDefaultName(buildDefaultName(activity, titleEditText.getText().toString(), InputDialogType.values()[inputTypeSpinner.getSelectedItemPosition()], promptEditText.getText().toString(), inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox.isChecked(), NumberInputs.readLong(durationEditText, 60L * 1000L), defaultValueOnTimeoutEditText.getText().toString()));
    }

    /**
     * The prompt pair and the input-values pair are never visible together: SINGLE_CHOICE shows
     * the input values, and TEXT, PASSWORD and any other type show the prompt. GONE takes the
     * hidden views out of the layout, not just out of sight.
     */
    final void updateVisibility(Spinner inputTypeSpinner, CheckBox timeoutEnabledCheckBox, TextView promptTextView, EditText promptEditText, TextView inputValuesTextView, EditText inputValuesEditText, TextView durationTextView, EditText durationEditText, TextView defaultValueOnTimeoutTextView, EditText defaultValueOnTimeoutEditText) {

        InputDialogType type = InputDialogType.values()[inputTypeSpinner.getSelectedItemPosition()];

        boolean showPrompt;
        switch (type) {
            case TEXT:
            case PASSWORD:
                showPrompt = true;
                break;
            case SINGLE_CHOICE:
                showPrompt = false;
                break;
            default:
                showPrompt = true;
                break;
        }

        promptTextView.setVisibility(showPrompt ? View.VISIBLE : View.GONE);
        promptEditText.setVisibility(showPrompt ? View.VISIBLE : View.GONE);

        inputValuesTextView.setVisibility(showPrompt ? View.GONE : View.VISIBLE);
        inputValuesEditText.setVisibility(showPrompt ? View.GONE : View.VISIBLE);

        // The visibility of the timeout fields depends only on the checkbox, whatever the type is.
        boolean showTimeout = timeoutEnabledCheckBox.isChecked();

        durationTextView.setVisibility(showTimeout ? View.VISIBLE : View.GONE);
        durationEditText.setVisibility(showTimeout ? View.VISIBLE : View.GONE);

        defaultValueOnTimeoutTextView.setVisibility(showTimeout ? View.VISIBLE : View.GONE);
        defaultValueOnTimeoutEditText.setVisibility(showTimeout ? View.VISIBLE : View.GONE);
    }

    /**
     * Every field is read whether it is visible or not, so text in a hidden field, such as the
     * prompt under SINGLE_CHOICE, is still saved.
     */
    @Override
    public void readFromView(@NotNull ViewGroup actionPropertiesContentViewGroup) {
        setTitle(((EditText) actionPropertiesContentViewGroup.findViewById(R.id.title_edit_text)).getText().toString());
        // The spinner position is mapped through ordinal order, which matches the order the labels
        // were built in showSummary.
        setType(InputDialogType.values()[((Spinner) actionPropertiesContentViewGroup.findViewById(R.id.input_dialog_type_spinner)).getSelectedItemPosition()]);
        setPrompt(((EditText) actionPropertiesContentViewGroup.findViewById(R.id.prompt_edit_text)).getText().toString());
        setInputValues(((EditText) actionPropertiesContentViewGroup.findViewById(R.id.input_values_edit_text)).getText().toString());
        setDefaultValue(((EditText) actionPropertiesContentViewGroup.findViewById(R.id.default_value_edit_text)).getText().toString());
        setTimeoutEnabled(((CheckBox) actionPropertiesContentViewGroup.findViewById(R.id.timeout_enabled_check_box)).isChecked());
        // A duration that cannot be read is saved as 60000.
        setTimeout(NumberInputs.readLong((EditText) actionPropertiesContentViewGroup.findViewById(R.id.duration_edit_text), 60L * 1000L));
        setDefaultValueOnTimeout(((EditText) actionPropertiesContentViewGroup.findViewById(R.id.default_value_on_timeout_edit_text)).getText().toString());
    }

    @Override
    public Set getNames() {
        // The names from BaseAction are extended with "value" and "operation".
        Set names = super.getNames();
        names.add("value");
        names.add("operation");
        return names;
    }
}
