/*
 * An unchangeable holder: the constructor stores six references in final package-private fields.
 * Listeners such as DebugCancelListener read those fields directly to call Flow.onConditionEnd.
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
 * A condition queued for DebugActivity: the answer ends it in its flow through
 * Flow.onConditionEnd, and context holds the variables the dialog lists.
 */
class PendingCondition {
    /**
     * The flow whose onConditionEnd the answer calls.
     */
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
    @NotNull
    final ExecutionContext context;

    /**
     * The NotNull marks are annotations only and the constructor checks nothing, so callers must
     * pass all six values.
     */
    PendingCondition(@NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                     @NotNull Connection connection, @NotNull Condition condition,
                     @NotNull ConditionNode conditionNode, @NotNull ExecutionContext context) {
        this.flow = flow;
        this.flowExecutionContext = flowExecutionContext;
        this.connection = connection;
        this.condition = condition;
        this.conditionNode = conditionNode;
        this.context = context;
    }
}
