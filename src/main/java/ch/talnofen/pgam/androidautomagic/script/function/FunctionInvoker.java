/*
 * Callback for script function calls: it gets the operand stack with argument values pushed
 * first-on-top, the name, the argument nodes and the context.
 */
package ch.talnofen.pgam.androidautomagic.script.function;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;

import java.util.ArrayList;
import java.util.Stack;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface FunctionInvoker
{

  void invoke(Stack stack, @NonNls String functionName, ArrayList arguments,
              @NotNull ExecutionContext scriptContext);

}
