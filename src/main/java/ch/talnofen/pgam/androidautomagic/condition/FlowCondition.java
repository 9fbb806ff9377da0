/*
 * A flow condition that is true only when a flow with the stored name exists and is enabled.
 * Evaluation looks the name up through the action manager service and reports the result to the
 * calling flow through onConditionEnd. writeXml and readXml persist the name and display settings
 * as child elements with matching tag names. For editing, initView builds the form and fills it
 * from an existing condition, then readView copies the typed name back into this instance.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FlowCondition extends BaseCondition {

    @NonNls
    private static final Logger logger = Logger.getLogger(FlowCondition.class.getName());

    /**
     * Empty until set by readXml or readView; execute passes it to getFlow unchanged.
     */
    @NotNull
    private String flowName = "";

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        return formatDisplayName(context, flowName);
    }

    @NotNull
    private String formatDisplayName(@NotNull Context context, String flowName) {
        // The flow name is a format argument of the string resource, so the default name always
        // reflects the stored name, while the editor passes its live text instead.
        return context.getResources().getString(R.string.condition_flow_enabled_default_name, flowName);
    }

    @NotNull
    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(@NotNull String flowName) {
        this.flowName = flowName;
    }

    @Override
    public void execute(@NotNull final Flow flow,
                        final FlowExecutionContext flowExecutionContext,
                        @NotNull final Connection connection,
                        @NotNull final Node node,
                        @NotNull final ExecutionContext executionContext) {

        // the condition is true when the named flow exists and is enabled
        final Flow calledFlow = executionContext.getActionManagerService().getFlow(flowName);
        if (calledFlow != null) {
            // No exception is reported here, so a disabled flow gives a plain false result.
            flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, calledFlow.isEnabled(), null, executionContext);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.flowToString(flow) + " A flow with name '" + flowName + "' does not exist.");
            }
            // A missing flow still ends the condition, with false and an AppException attached, so
            // the calling flow gets a result either way.
            flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, false, new AppException("Flow with name '" + flowName + "' does not exist."), executionContext);
        }
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        // readXml matches these three tag names; both sides must use the same spelling.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "flowName").text(flowName).endTag("", "flowName");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the element whose text is being read; the TEXT branch uses it to
        // decide which field to fill.
        String name = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // The parser is expected to be inside the condition element, and reading stops
                    // at its end tag. Any other end tag clears the name, so whitespace between
                    // elements is not stored into the last field.
                    if ("condition".equals(parser.getName())) {
                        return;
                    } else {
                        name = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    // An empty element produces no TEXT event, so its field keeps its earlier
                    // value; for example, <flowName/> leaves flowName as "".
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            // Any text other than "true" (ignoring case) yields false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("flowName".equals(name)) {
                            this.flowName = text;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initView(@NotNull final ConditionActivity activity, @NotNull final ViewGroup parentView, Condition originalCondition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_flow_enabled, parentView);

        final Button flowNamePickerButton = (Button) parentView.findViewById(R.id.flow_name_picker_button);
        final EditText flowNameEditText = (EditText) parentView.findViewById(R.id.flow_name_edit_text);

        if (originalCondition instanceof FlowCondition) {
            final FlowCondition enabledCondition = (FlowCondition) originalCondition;
            flowNameEditText.setText(String.valueOf(enabledCondition.getFlowName()));
        }

        flowNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The names are sorted without regard to case. Names that differ only in case
                // compare equal, so only the first one added stays in the list.
                final TreeSet<String> flowSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                flowSet.addAll(activity.getActionManagerService().getFlows().keySet());

                final String[] flowNames = flowSet.toArray(new String[flowSet.size()]);
                // indexOf is case-sensitive and gives -1 when the typed text matches no name,
                // which leaves no item preselected. For example, the text "Backup" with the names
                // ["alarm", "Backup"] gives 1.
                final int selectedIndex = Arrays.asList(flowNames).indexOf(flowNameEditText.getText().toString());

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.select_flow_name_title))
                        .setSingleChoiceItems(flowNames, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into the same sorted array shown in the
                                // dialog. Setting the text fires the watcher below, which renames
                                // the condition.
                                flowNameEditText.setText(flowNames[which]);
                                dialog.dismiss();
                            }
                        }).setCancelable(true);

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        flowNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the shown condition name in step with every edit, including edits made by
                // the picker.
                activity.setConditionName(formatDisplayName(activity, flowNameEditText.getText().toString()));
            }
        });

        // The prefill above runs before the watcher is attached, so the initial name has to be set
        // explicitly here.
        activity.setConditionName(formatDisplayName(activity, flowNameEditText.getText().toString()));
    }

    @Override
    public void readView(@NotNull ViewGroup parentView) {
        final EditText flowNameEditText = (EditText) parentView.findViewById(R.id.flow_name_edit_text);
        // Any typed text is accepted, even a name with no matching flow; that case only shows up
        // in execute, as a false result with an error.
        setFlowName(flowNameEditText.getText().toString());
    }

}
