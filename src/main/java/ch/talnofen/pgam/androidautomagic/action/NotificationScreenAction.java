/*
 * An action that shows its text, after placeholder resolution, as a short toast, and then lets the
 * flow continue right away. The text is saved as one XML element alongside the shared name
 * settings and read back by the same element-name loop that InputDialogAction uses. The editing
 * form has a single text field, and each edit refreshes the default name shown in ActionActivity.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NotificationScreenAction extends BaseAction {

    /**
     * Logs each toast at INFO level, naming the flow and the action.
     */
    @NonNls
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(NotificationScreenAction.class.getName());

    /** Text */
    @NotNull
    private String text = "";

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, text);
    }

    /**
     * Builds the name from one format argument, the raw text, so placeholders appear unresolved in
     * the name.
     */
    @NotNull
    private String buildDefaultName(@NotNull Context context, String text) {
        return context.getResources().getString(R.string.action_notification_screen_default_name, text);
    }

    @NotNull
    public String getText() {
        return text;
    }

    public void setText(@NotNull String text) {
        this.text = text;
    }

    @Override
    public void execute(@NonNls @NotNull Flow flow, @NonNls @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection arrivingConnection, @NonNls @NotNull Node currentNode, @NotNull ExecutionContext executionContext) {

        // Placeholders are resolved per run against this execution context; the stored text is
        // left as written.
        String displayText = PlaceholderFormatter.format(executionContext, text);

        // The check skips building the message string when INFO logging is off.
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormat.describeItem(flow, this) + " Showing toast text '" + displayText + "'.");
        }

        // The service is the context, so the toast is shown without any activity in the
        // foreground.
        Toast.makeText(executionContext.getActionManagerService(), displayText, Toast.LENGTH_SHORT)
                .show();

        // The flow continues at once, without waiting for the toast to disappear. The ActionNode
        // cast throws ClassCastException for any other node type.
        flow.onActionEnd(flowExecutionContext, arrivingConnection, (ActionNode) currentNode, this, null, executionContext);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // The element name "text" must match the element name checked in readXml.
        serializer.startTag("", "text").text(text).endTag("", "text");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Same reading loop as InputDialogAction. It stops at the end of the enclosing action
        // element, or at the end of the document.
        String currentPropertyName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                currentPropertyName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                currentPropertyName = null;

                if ("action".equals(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (currentPropertyName != null) {
                    if ("useDefaultName".equals(currentPropertyName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentPropertyName)) {
                        name = text;
                    } else if ("text".equals(currentPropertyName)) {
                        // this is needed because the local variable text hides the field of the
                        // same name.
                        this.text = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // Without this break a truncated document would loop forever, since next keeps
                // returning END_DOCUMENT.
                break;
            }
        }
    }

    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull final ViewGroup actionPropertiesContentViewGroup, @Nullable final Action action) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.action_notification_screen, actionPropertiesContentViewGroup);

        final EditText textEditText = (EditText) actionPropertiesContentViewGroup.findViewById(R.id.text_edit_text);

        // For a null action or one of another class, the field keeps the layout's initial text.
        if (action instanceof NotificationScreenAction) {
            textEditText.setText(String.valueOf(((NotificationScreenAction) action).getText()));
        }

        ScriptHighlighter.highlight(textEditText);

        // Each edit rebuilds the default name from the field's current text.
        textEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
            }
        });

        // Sets the initial name once the field is filled, because the setText call above ran
        // before the watcher was attached.
        activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
    }

    @Override
    public void readFromView(@NotNull ViewGroup actionPropertiesContentViewGroup) {
        // Reads the same view id that showSummary filled.
        setText(((EditText) actionPropertiesContentViewGroup.findViewById(R.id.text_edit_text)).getText().toString());
    }
}
