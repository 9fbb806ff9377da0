/*
 * Callbacks for following a flow run step by step. Every method receives the Flow, its
 * FlowExecutionContext and the ExecutionContext. Node callbacks come as an entered and exited
 * pair, and the exit carries a success flag. Condition and action callbacks also carry the
 * Connection being followed and the Condition or Action involved. A condition's outcome arrives as
 * a boolean with a Throwable that may be null, and an action failure carries the Throwable when
 * there is one.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FlowExecutionListener {

    void onNodeEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull ExecutionContext executionContext);

    void onNodeExited(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull ExecutionContext executionContext, boolean success);

    void onConditionEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Condition condition, @NotNull ExecutionContext executionContext);

    void onConditionEvaluated(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Condition condition, boolean result, @Nullable Throwable throwable, @NotNull ExecutionContext executionContext);

    void onActionEntered(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Action action, @NotNull ExecutionContext executionContext);

    void onActionFailed(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Action action, @Nullable Throwable throwable, @NotNull ExecutionContext executionContext);
}
