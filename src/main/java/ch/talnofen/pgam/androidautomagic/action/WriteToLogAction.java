/*
 * Writes a line of text to the java.util.logging log at INFO level when a flow runs the action,
 * then ends the action so the flow continues. Placeholders in the text are resolved against the
 * execution context only at run time, while the default name shows the raw text. The editor fills
 * a highlighted text field from earlier data and keeps the default name in step with each edit.
 * readFromView copies the field back into the action, whose text is also persisted as XML.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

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
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WriteToLogAction extends BaseAction {

    /**
     * Named after this class, so log configuration can target this action's output by that name.
     */
    @NonNls
    @NotNull
    private static final Logger logger = Logger.getLogger(WriteToLogAction.class.getName());

    
    /**
     * Raw text, possibly with placeholders; it stays unformatted until execute.
     */
    @NotNull
    private String text = "";


    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, text);
    }

    @NotNull
    private String buildDefaultName(@NotNull Context context, String text) {
        // The raw text goes into the localized name template, so the name shows placeholders as
        // typed.
        return context.getResources().getString(R.string.action_write_to_log_default_name, text);
    }


    @NotNull
    public String getText() {
        return text;
    }

    public void setText(@NotNull String text) {
        this.text = text;
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
    	
        // Checking the level first skips describing the item and formatting placeholders when INFO
        // messages would be dropped anyway.
        if (logger.isLoggable(Level.INFO)) {
        	// The message is the flow and action description, a space, then the text with its
        	// placeholders filled in from the execution context.
        	logger.log(Level.INFO, LogFormat.describeItem(flow, this) + " " + PlaceholderFormatter.format(executionContext, text));
        }

        // Ends the action right after logging; nothing here waits or branches.
        flow.onActionEnd(flowExecutionContext, connection, (ActionNode)node, this, null, executionContext);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "text").text(text).endTag("", "text");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xpp, @NotNull ImportState importState)
            throws IOException, XmlPullParserException {
        // Cleared on each end tag so whitespace between elements is not assigned to the last field
        // read.
        String currentTag = null;
        int eventType;
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTag = xpp.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    // This local shadows the text field, which is why the branch below assigns
                    // through this.text.
                    String text = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("text".equals(currentTag)) {
                            this.text = text;
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    // Returns at the close of the enclosing action element, leaving the parser
                    // just past it.
                    if ("action".equals(xpp.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                }
            }
        }
    }

    
    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull ViewGroup root, @Nullable Action initialData) {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_write_to_log, root);

        final EditText textEditText = (EditText)root.findViewById(R.id.text_edit_text);

        if (initialData instanceof WriteToLogAction) {
            WriteToLogAction writeToLogAction = (WriteToLogAction)initialData;
            textEditText.setText(String.valueOf(writeToLogAction.getText()));
        }

        ScriptHighlighter.highlight(textEditText);

        // Recomputes the default name after each edit from the field's current contents.
        textEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
            }
        });
        
        // Sets the name once now, since no text change has fired yet for text copied from
        // initialData.
        activity.setDefaultName(buildDefaultName(activity, textEditText.getText().toString()));
    }

    @Override
    public void readFromView(@NotNull ViewGroup root) {
        setText(((EditText)root.findViewById(R.id.text_edit_text)).getText().toString());
    }

}
