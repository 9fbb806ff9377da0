/*
 * Flow action that pauses for a set number of milliseconds and then hands control back to the
 * flow. execute either ends the action at once for zero, or starts a background task whose
 * completion reports the end to the flow. The single millis field is what XML persistence, the
 * default name and the editor view all read and write. showSummary fills the interval field and
 * keeps the activity's default name in step with typed text, but only readFromView copies that
 * text back into millis.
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
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.Duration;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SleepAction extends BaseAction {

    @NonNls
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(SleepAction.class.getName());

    /**
     * Sleep length in milliseconds, 5000 unless set; the same 5000 is the fallback passed when XML
     * text or the edit field is read. It must not be negative, since Thread.sleep rejects negative
     * values with IllegalArgumentException.
     */
    long millis = 5000L;

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, millis);
    }

    @NotNull
    private String buildDefaultName(@NotNull Context context, long millis) {
        // Takes millis as a parameter rather than reading the field, so showSummary can preview a
        // name from unsaved edit text.
        return context.getResources().getString(R.string.action_sleep_default_name, Duration.format(millis));
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    @Override
    public void execute(@NotNull final Flow flow, final FlowExecutionContext flowExecutionContext, @NotNull final Connection startConnection, @NotNull final Node node, @NotNull final ExecutionContext executionContext) {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, LogFormat.describeItem(flow, this) + " Sleeping for " + Duration.format(millis));
        }

        // Zero skips the background task and reports the end synchronously, on the calling thread,
        // before execute returns.
        if (millis == 0) {
            flow.onActionEnd(flowExecutionContext, startConnection, (ActionNode)node, this, null, executionContext);
        } else {
            // onActionEnd is only reached from onComplete, so the flow does not move on until the
            // sleep in compute has run.
            new BackgroundTask() {
                @Override
                public Object compute() throws InterruptedException {
                    Thread.sleep(millis);
                    return null;
                }

                @Override
                protected void onComplete() {
                    flow.onActionEnd(flowExecutionContext, startConnection, (ActionNode)node, SleepAction.this, null, executionContext);
                }
            }.start();
        }
    }

    /**
     * Tag names written here must match the names checked in readXml, or a saved value is lost
     * on reload.
     */
    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "millis").text(String.valueOf(millis)).endTag("", "millis");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xmlPullParser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // tag holds the name of the element whose text is being read; it is cleared on each end
        // tag so whitespace between elements is not assigned to the previous field.
        String tag = null;
        int eventType;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tag)) {
                            name = text;
                        } else if ("millis".equals(tag)) {
                            // 5000 is passed as the default, matching the field's initial value.
                            millis = NumberInputs.parseLongOrDefault(text, 5000L);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the enclosing action's end tag ends the loop; reading past it would
                    // consume the next action's elements.
                    if ("action".equals(xmlPullParser.getName())) {
                        return; // next action can be parsed now
                    }
                    tag = null;
                    break;
            }
        }
    }

    @Override
    public void showSummary(@NotNull final ActionActivity actionActivity, @NotNull ViewGroup summaryParent, @Nullable Action existingAction) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.action_sleep, summaryParent);

        final EditText intervalEditText = (EditText)summaryParent.findViewById(R.id.interval_edit_text);

        // Editing an existing sleep shows its stored interval; a new one starts at the 5000 ms
        // default.
        if (existingAction instanceof SleepAction) {
            SleepAction sleepAction = (SleepAction)existingAction;
            intervalEditText.setText(Duration.format(sleepAction.getMillis()));
        } else {
            intervalEditText.setText(Duration.format(5000L));
        }

        // Rebuilds the default name from the field's current text on every edit, so the name
        // tracks what is typed even though millis itself is only updated in readFromView.
        intervalEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, NumberInputs.readLong(intervalEditText, 5000L)));
            }
        });

        // Sets the name once up front, because setText above ran before the watcher was attached
        // and so did not trigger it.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, NumberInputs.readLong(intervalEditText, 5000L)));
    }

    @Override
    public void readFromView(@NotNull ViewGroup summaryParent) {
        EditText intervalEditText = (EditText)summaryParent.findViewById(R.id.interval_edit_text);
        // The only place the edited interval is copied into millis, with 5000 as the fallback.
        setMillis(NumberInputs.readLong(intervalEditText, 5000L));
    }
}
