package ch.talnofen.pgam.androidautomagic.execution;

import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The execution context for the currently executing actions.
 */
public class ExecutionContext {

  /**
   * Both fields are assigned once in the constructor and never replaced.
   */
  @NotNull
  private ActionManagerService actionManagerService;
  @NotNull
  private Variables variables;

  /**
   * Creates a new execution context.
   *
   * @param actionManagerService The action manager service.
   * @param trigger The trigger that triggered the flow.
   * @param globalVariables The global variables.
   */
  public ExecutionContext(
      @NotNull ActionManagerService actionManagerService,
      @NonNls @NotNull Trigger trigger,
      @NotNull GlobalVariables globalVariables) {
    // The trigger and the trigger time are stored as ordinary local variables, so placeholders
    // like {triggertime,...} resolve through Variables.
    this.actionManagerService = actionManagerService;
    this.variables = new Variables(globalVariables);
    variables.set("trigger", trigger);
    // Captured at construction in epoch milliseconds, so it marks when the context was built, not
    // when an action runs.
    variables.set("triggertime", System.currentTimeMillis());
  }

  @NotNull
  public ActionManagerService getActionManagerService() {
    return actionManagerService;
  }

  @NotNull
  public Variables getVariables() {
    return variables;
  }

  @NotNull
  @Override
  public String toString() {
    // Only the variables are printed; the action manager service is left out of the text.
    StringBuilder sb = new StringBuilder(512);
    sb.append("ExecutionContext{");
    sb.append(variables.describe());
    sb.append('}');
    return sb.toString();
  }
}
