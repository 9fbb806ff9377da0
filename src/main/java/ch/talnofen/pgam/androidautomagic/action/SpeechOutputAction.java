/*
 * Holds, saves and runs an action that speaks text. The editor fills fields from the settings it
 * was given, and readFromView copies the edited values back. writeXml and readXml save and load
 * the same seven tags. When run, execute turns the language string into a Locale and resolves
 * placeholders in the text at that moment. It then queues a SpeechTask with the shared
 * SpeechManager, passing the flow, connection and node so that the task can finish the action
 * later.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.SpeechManager;
import ch.talnofen.pgam.androidautomagic.util.SpeechTask;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Speaks its text, with placeholders replaced, through the text to speech engine. The action ends
 * when the text has been spoken or the speech is stopped from its notification.
 */
public class SpeechOutputAction extends BaseAction {

    /**
     * Raw text with its placeholders; they are resolved only in execute, so the default name shows
     * them unresolved.
     */
    @NotNull
    private String text = "";

    /**
     * Language such as "en-US" or "en_US"; empty means the device's language.
     */
    @NotNull
    private String language = "";

    /**
     * 1 is also the fallback passed to the number parsers in readXml and readFromView.
     */
    private float pitch = 1f;

    private float speechRate = 1f;

    /**
     * Passed unchanged to the SpeechTask in execute.
     */
    private boolean showNotification = true;

    /**
     * Called by the service for the notification's stop intent; without an intent every queued
     * speech ends too.
     */
    public static void stopSpeech(@Nullable Intent intent) {
        if (intent != null) {
            SpeechManager.instance.stopCurrent();
        } else {
            SpeechManager.instance.cancelAll();
        }
    }

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        // Builds the name from the stored, unformatted text rather than the spoken one.
        return buildDefaultName(context, text);
    }

    @NotNull
    private String buildDefaultName(@NotNull Context context, String text) {
        return context.getResources().getString(R.string.action_speech_output_default_name, text);
    }

    /**
     * The node must be an ActionNode, because it is cast to one for the task.
     */
    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
        // "en-US" or "en_US" give language and country; the manifest's old minimum SDK lacks
        // Locale.forLanguageTag.
        String[] parts = language.split("[-_]");
        // Worked cases: "en-US" splits into ["en", "US"] and gives Locale("en", "US"). "de" gives
        // ["de"], so the country is "". An empty string takes the device default, even though
        // split still yields one empty part.
        Locale locale = "".equals(language) ? Locale.getDefault() : new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        // The manager ends the action through the flow once the text is spoken or stopped.
        SpeechManager.instance.enqueue(new SpeechTask(locale, pitch, speechRate, showNotification,
                PlaceholderFormatter.format(executionContext, text), executionContext.getActionManagerService(),
                flow, flowExecutionContext, connection, (ActionNode) node, this, executionContext, getDisplayText().hashCode()));
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        // Floats are written with String.valueOf, so a pitch of 1 is saved as "1.0", which readXml
        // can parse back. Tag order does not matter to readXml.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "text").text(text).endTag("", "text");
        serializer.startTag("", "language").text(language).endTag("", "language");
        serializer.startTag("", "pitch").text(String.valueOf(pitch)).endTag("", "pitch");
        serializer.startTag("", "speechRate").text(String.valueOf(speechRate)).endTag("", "speechRate");
        serializer.startTag("", "showNotification").text(String.valueOf(showNotification)).endTag("", "showNotification");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xpp, @NotNull ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the name of the latest start tag. Text is applied only while this is set, so
        // whitespace between elements is never stored into a field.
        String currentTag = null;
        int eventType;
        // Reading stops at the "action" end tag or at the end of the document. Tags it does not
        // know are skipped, and if a tag repeats, its last value wins.
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xpp.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(currentTag)) {
                            name = value;
                        } else if ("text".equals(currentTag)) {
                            text = value;
                        } else if ("language".equals(currentTag)) {
                            language = value;
                        } else if ("pitch".equals(currentTag)) {
                            // Parsed as a double, using 1 as the fallback, and then narrowed to
                            // float.
                            pitch = (float) NumberInputs.parseDoubleOrDefault(value, 1);
                        } else if ("speechRate".equals(currentTag)) {
                            speechRate = (float) NumberInputs.parseDoubleOrDefault(value, 1);
                        } else if ("showNotification".equals(currentTag)) {
                            showNotification = Boolean.parseBoolean(value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(xpp.getName())) {
                        // Returning here leaves the parser on the action's end tag for the caller.
                        return;
                    }
                    // Clearing the tag stops text after this element from being written into its
                    // field.
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull ViewGroup root, @Nullable Action initialData) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to root, which is why the lookups below search root.
        layoutInflater.inflate(R.layout.action_speech_output, root);

        final EditText textEditText = (EditText) root.findViewById(R.id.text_edit_text);
        EditText languageEditText = (EditText) root.findViewById(R.id.language_edit_text);
        EditText pitchEditText = (EditText) root.findViewById(R.id.pitch_edit_text);
        EditText speechRateEditText = (EditText) root.findViewById(R.id.speech_rate_edit_text);
        CheckBox showNotificationCheckBox = (CheckBox) root.findViewById(R.id.show_notification_check_box);

        // A new action shows this instance's defaults.
        SpeechOutputAction source = initialData instanceof SpeechOutputAction ? (SpeechOutputAction) initialData : this;
        textEditText.setText(source.text);
        languageEditText.setText(source.language);
        // A stored pitch of 1 appears as "1.0".
        pitchEditText.setText(String.valueOf(source.pitch));
        speechRateEditText.setText(String.valueOf(source.speechRate));
        showNotificationCheckBox.setChecked(source.showNotification);

        // Applies ScriptHighlighter to the text field.
        ScriptHighlighter.highlight(textEditText);

        // The name follows each edit of the text, including edits not yet saved through
        // readFromView.
        textEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
            }
        });

        // The setText calls above ran before the watcher was added, so the first name has to be
        // set by hand.
        activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
    }

    @Override
    public void readFromView(@NotNull ViewGroup root) {
        text = ((EditText) root.findViewById(R.id.text_edit_text)).getText().toString();
        // Only the language is trimmed. Input made of spaces alone becomes "", and execute then
        // uses the device locale.
        language = ((EditText) root.findViewById(R.id.language_edit_text)).getText().toString().trim();
        // Input that cannot be read falls back to the 1 passed here.
        pitch = (float) NumberInputs.readDouble((EditText) root.findViewById(R.id.pitch_edit_text), 1);
        speechRate = (float) NumberInputs.readDouble((EditText) root.findViewById(R.id.speech_rate_edit_text), 1);
        // Values are taken from the views exactly as they are at this call.
        showNotification = ((CheckBox) root.findViewById(R.id.show_notification_check_box)).isChecked();
    }
}
