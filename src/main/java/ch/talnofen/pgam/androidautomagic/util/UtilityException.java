/*
 * Unchecked exception that can only be built with a message string.
 */
package ch.talnofen.pgam.androidautomagic.util;

public class UtilityException extends RuntimeException
{
  public UtilityException(String message)
  {
    super(message);
  }
}
