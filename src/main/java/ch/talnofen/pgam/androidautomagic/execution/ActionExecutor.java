package ch.talnofen.pgam.androidautomagic.execution;

import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;

import org.jetbrains.annotations.NotNull;

/**
 * An action executor executes a certain action.
 */
public interface ActionExecutor {

  /**
   * Performs the execution of an action.
   *
   * @param flow              The flow the action belongs to
   * @param flowExecutionContext The flow execution context
   * @param conn              The connection
   * @param node              The node
   * @param executionContext  The execution context
   */
  @SuppressWarnings("UnusedDeclaration")
  void execute(
    @NotNull Flow flow,
    FlowExecutionContext flowExecutionContext,
    @NotNull Connection conn,
    @NotNull Node node,
    @NotNull ExecutionContext executionContext);

}
