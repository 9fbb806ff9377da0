/*
 * Poses a question to the user as a flow condition. When run, it queues the question together with
 * the flow, its execution context, connection and node on AskUserActivity, then starts that
 * activity from the service. Unlike DoNothingCondition, it does not end the condition itself. The
 * question is saved and loaded as XML beside the shared name fields, and the editor keeps the
 * condition name in step with the question text.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.AskUserActivity;
import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AskUserCondition extends BaseCondition {

    /**
     * Passed to AskUserActivity when run and used in the default name.
     */
    @NotNull
    private String question = "";

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, question);
    }

    @NotNull
    private String buildDefaultName(@NotNull Context context, String conditionName) {
        // The parameter holds the question text, filled into the localized name template.
        return context.getResources().getString(R.string.condition_confirmation_dialog_default_name, conditionName);
    }

    @NotNull
    public String getQuestion() {
        return question;
    }

    public void setQuestion(@NotNull String message) {
        this.question = message;
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {

        // The question is queued before the activity is launched. execute itself never calls
        // onConditionEnd, so no outcome is reported from here.
        AskUserActivity.enqueueQuestion(question, flow, flowExecutionContext, connection, this, (ConditionNode)node, executionContext);
        
        Intent intent = new Intent(executionContext.getActionManagerService(), AskUserActivity.class);
        // The service is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start an
        // activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        executionContext.getActionManagerService().startActivity(intent);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService context, @NotNull XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Written after the shared useDefaultName and name elements; readXml matches by tag name,
        // not by order.
        serializer.startTag("", "question").text(String.valueOf(question)).endTag("", "question");
    }

    @Override
    public void readXml(@NotNull ActionManagerService context, @NotNull XmlPullParser xpp, @NotNull ImportState importState) throws IOException,
            XmlPullParserException {
        // Holds the tag whose text is being read; reset on each end tag so whitespace between
        // elements is not stored.
        String currentTag = null;
        int eventType;
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTag = xpp.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // anything else reads as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("question".equals(currentTag)) {
                            question = text;
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    // Conditions are wrapped in a condition element, so parsing stops at its end
                    // tag rather than at action.
                    if ("condition".equals(xpp.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                }
            }
        }
    }

   
    @Override
    public void initView(@NotNull final ConditionActivity activity, @NotNull ViewGroup root, @Nullable Condition initialData) {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_confirmation_dialog, root);

        final EditText questionEditText = (EditText)root.findViewById(R.id.question_edit_text);

        if (initialData instanceof AskUserCondition) {
            AskUserCondition confirmationDialogCondition = (AskUserCondition)initialData;
            questionEditText.setText(String.valueOf(confirmationDialogCondition.getQuestion()));
        }
        
        // Each edit recomputes the condition name from the field; conditions report it through
        // setConditionName rather than setDefaultName.
        questionEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setConditionName(buildDefaultName(activity, questionEditText.getText().toString()));
            }
        });

        // Sets the name once up front, covering text copied from initialData before any edit
        // fires.
        activity.setConditionName(buildDefaultName(activity, questionEditText.getText().toString()));
    }

    @Override
    public void readView(@NotNull ViewGroup root) {
        // Copies the field back into the question; it needs the layout inflated by initView to be
        // in place.
        setQuestion(((EditText)root.findViewById(R.id.question_edit_text)).getText().toString());
    }


}
