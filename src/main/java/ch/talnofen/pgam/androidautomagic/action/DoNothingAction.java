/*
 * Implements an action that does no work. execute reports the step as finished without error at
 * once, and its persisted form is empty, so reading and writing XML leave the parser and
 * serializer untouched. After a reload, the display text and default-name flag keep the values set
 * by the constructors.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DoNothingAction extends BaseAction {

    public DoNothingAction() {
        setDisplayText("");
    }

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        // Taken from a fixed string resource, so the default name does not depend on any settings.
        return context.getResources().getString(R.string.action_do_nothing_default_name);
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node, @NotNull ExecutionContext executionContext) {
        // A null error reports success, letting the flow continue past this node immediately; the
        // cast requires node to be an ActionNode.
        flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer) {
        //no-op
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xmlPullParser, @NotNull ImportState importState) {
        //no-op
    }

}
