/*
 * Carries, as a plain holder, everything needed to show an input dialog and later resume the flow:
 * the display settings and the flow position it belongs to. It has no behaviour, and all fields
 * stay mutable after construction; most are package-private, while flow, action, actionNode and
 * executionContext are public.
 */
package ch.talnofen.pgam.androidautomagic;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.InputDialogType;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;

import org.jetbrains.annotations.NotNull;

/**
 * One queued input dialog: what it shows, and the flow step that goes on with its answer. The
 * constructor stores each argument unchanged, and the annotations declare that none of the
 * reference arguments may be null.
 */
class FlowData {

    @NotNull
    String title;
    @NotNull
    InputDialogType type;
    @NotNull
    String prompt;
    @NotNull
    String inputValues;
    @NotNull
    String defaultValue;
    /**
     * The constructor stores timeoutEnabled and timeout independently, with no range check on
     * timeout and no link between the two.
     */
    boolean timeoutEnabled;
    long timeout;
    @NotNull
    String defaultValueOnTimeout;
    /**
     * These public fields let code outside the package reach the flow, action, node and execution
     * context that the dialog's answer continues.
     */
    @NotNull
    public Flow flow;
    @NotNull
    FlowExecutionContext flowExecutionContext;
    @NotNull
    Connection connection;
    @NotNull
    public Action action;
    @NotNull
    public ActionNode actionNode;
    @NotNull
    public ExecutionContext executionContext;

    FlowData(@NotNull String title, @NotNull InputDialogType type, @NotNull String prompt, @NotNull String inputValues,
             @NotNull String defaultValue, boolean timeoutEnabled, long timeout, @NotNull String defaultValueOnTimeout,
             @NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
             @NotNull Connection connection, @NotNull Action action,
             @NotNull ActionNode actionNode, @NotNull ExecutionContext executionContext) {
        this.title = title;
        this.type = type;
        this.prompt = prompt;
        this.inputValues = inputValues;
        this.defaultValue = defaultValue;
        this.timeoutEnabled = timeoutEnabled;
        this.timeout = timeout;
        this.defaultValueOnTimeout = defaultValueOnTimeout;
        this.flow = flow;
        this.flowExecutionContext = flowExecutionContext;
        this.connection = connection;
        this.action = action;
        this.actionNode = actionNode;
        this.executionContext = executionContext;
    }

}
