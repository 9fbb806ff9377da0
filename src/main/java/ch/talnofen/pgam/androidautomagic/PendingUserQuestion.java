/*
 * Holds the question text plus the six references that Flow.onConditionEnd needs, so the answer
 * can end the condition after the question was queued. The fields are final and package-private
 * and stay unchanged after construction.
 */
package ch.talnofen.pgam.androidautomagic;

import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;

import org.jetbrains.annotations.NotNull;

/**
 * A question queued for AskUserActivity, with everything the answer needs to end the condition in
 * its flow through Flow.onConditionEnd.
 */
class PendingUserQuestion {
    @NotNull
    final String message;
    @NotNull
    final Flow flow;
    @NotNull
    final FlowExecutionContext flowExecutionContext;
    @NotNull
    final Connection connection;
    @NotNull
    final Condition condition;
    @NotNull
    final ConditionNode conditionNode;
    /**
     * Named executionContext here, where PendingCondition calls the same kind of object context.
     */
    @NotNull
    final ExecutionContext executionContext;

    /**
     * Takes the same arguments as PendingCondition with a leading message. NotNull is not checked
     * at run time, so callers must pass every value.
     */
    PendingUserQuestion(@NotNull String message, @NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                        @NotNull Connection connection, @NotNull Condition condition,
                        @NotNull ConditionNode conditionNode, @NotNull ExecutionContext executionContext) {
        this.message = message;
        this.flow = flow;
        this.flowExecutionContext = flowExecutionContext;
        this.connection = connection;
        this.condition = condition;
        this.conditionNode = conditionNode;
        this.executionContext = executionContext;
    }
}
