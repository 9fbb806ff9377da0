/*
 * A condition with no settings that ends at once and passes true as its result to the flow, so it
 * has nothing to persist.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.content.Context;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DoNothingCondition extends BaseCondition {


    public DoNothingCondition() {
        setDisplayText("");
    }

    
    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        // A fixed localized string, since there is no setting to describe.
        return context.getResources().getString(R.string.condition_do_nothing_default_name);
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
        // Reports the outcome synchronously with a fixed true, unlike AskUserCondition, whose
        // execute does not call onConditionEnd.
        flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode)node, this, true, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer) {
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xpp, @NotNull ImportState importState) {
    }
    
}
