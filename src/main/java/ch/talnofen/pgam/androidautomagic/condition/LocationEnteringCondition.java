/*
 * Models a flow condition that passes when the trigger reports entering a location or, in the
 * other mode, exiting it. The single boolean field entering is the shared state. execute tests the
 * context variable named after that mode and reports the result through flow.onConditionEnd.
 * writeXml and readXml persist it with useDefaultName and name, and initView and readView map it
 * to two radio buttons. While editing, the suggested name follows the checked button, whereas
 * getDefaultName(Context) uses the stored field.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.script.function.EvaluationException;
import ch.talnofen.pgam.androidautomagic.script.function.Values;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LocationEnteringCondition extends BaseCondition {

    @NonNls
    private static final Logger logger = Logger.getLogger(LocationEnteringCondition.class.getName());

    /**
     * Defaults to true, matching the entering button that initView checks when no existing
     * condition of this type is given.
     */
    private boolean entering = true;

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return getDefaultName(context, entering);
    }

    /**
     * Takes the mode as a parameter so the editor can preview a name for a radio-button choice
     * that readView has not yet stored.
     */
    @NotNull
    private String getDefaultName(@NotNull Context context, boolean entering) {
        if (entering) {
            return context.getString(R.string.condition_location_entering_default_name_entering);
        } else {
            return context.getResources().getString(R.string.condition_location_entering_default_name_exiting);
        }
    }

    public boolean isEntering() {
        return entering;
    }

    public void setEntering(boolean entering) {
        this.entering = entering;
    }

    @Override
    public void execute(@NotNull Flow flow,
                        FlowExecutionContext flowExecutionContext,
                        @NotNull Connection connection,
                        @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
        try {
            // Only the variable for the configured mode is read. With entering false and the
            // variables entering true and exiting false, neither branch matches and the condition
            // ends false. If Values.toBoolean throws EvaluationException, the catch logs it and
            // execution still reaches the false result below.
            if (entering && Values.toBoolean(executionContext.getVariables().get("entering"))) {
                flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, true, null, executionContext);
                // Returning keeps onConditionEnd to a single call; without it the false call after
                // the try would also run.
                return;
            } else if (!entering && Values.toBoolean(executionContext.getVariables().get("exiting"))) {
                flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, true, null, executionContext);
                return;
            }
        } catch (EvaluationException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.describeItem(flow, this) + " Entering/Exiting not available in context, therefore condition evaluates to false: " + e.getMessage());
            }
        }
        // Reached when the mode's variable converts to false or the conversion threw.
        flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, false, null, executionContext);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        // readXml matches these tag names, so a rename here must also be made there.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "entering").text(String.valueOf(entering)).endTag("", "entering");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser parser, @NotNull ImportState state) throws IOException, XmlPullParserException {
        String currentTag = null;
        // Reads events until the enclosing condition element closes, remembering the latest start
        // tag so each text event is routed to its field. Elements that are absent or unknown leave
        // the current value untouched.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("entering".equals(currentTag)) {
                            entering = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning at the condition end tag leaves the parser just after this
                    // condition; without it the loop would consume the rest of the document.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag means whitespace text between elements matches no field and
                    // cannot overwrite the value just read.
                    currentTag = null;
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public void initView(@NotNull final ConditionActivity conditionActivity, @NotNull final ViewGroup containerView, @Nullable Condition condition) {
        LayoutInflater topmostInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        topmostInflater.inflate(
                R.layout.condition_location_entering,
                containerView
        );

        final RadioButton enteringLocationRadioButton = (RadioButton) containerView.findViewById(R.id.entering_radio_button);
        RadioButton exitingLocationRadioButton = (RadioButton) containerView.findViewById(R.id.exiting_radio_button);

        // A null or different condition type falls back to the entering mode.
        if (condition instanceof LocationEnteringCondition) {
            if (((LocationEnteringCondition) condition).isEntering()) {
                enteringLocationRadioButton.setChecked(true);
            } else {
                exitingLocationRadioButton.setChecked(true);
            }
        } else {
            enteringLocationRadioButton.setChecked(true);
        }

        enteringLocationRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //noinspection ConstantConditions
                conditionActivity.setConditionName(getDefaultName(conditionActivity, enteringLocationRadioButton.isChecked()));
            }
        });

        // Sets the name once up front, because the setChecked calls above happened before the
        // listener was attached.
        conditionActivity.setConditionName(getDefaultName(conditionActivity, enteringLocationRadioButton.isChecked()));

    }

    @Override
    public void readView(@NotNull ViewGroup containerView) {
        RadioButton enteringLocationRadioButton = (RadioButton) containerView.findViewById(R.id.entering_radio_button);
        // Only the entering button is read; if it is unchecked, the mode is stored as exiting.
        setEntering(enteringLocationRadioButton.isChecked());
    }

}
