/*
 * Unchecked exception the interpreter throws for bad operands, unsupported operators, iteration
 * limits and range arguments.
 */
package ch.talnofen.pgam.androidautomagic.script.function;

public class EvaluationException extends RuntimeException
{

  public EvaluationException(String message)
  {
    super(message);
  }

  public EvaluationException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
