/*
 * Unchecked exception for application errors; each constructor hands its optional message and
 * cause straight to RuntimeException.
 */
package ch.talnofen.pgam.androidautomagic.util;

public class AppException extends RuntimeException
{
  public AppException()
  {
  }

  public AppException(String message)
  {
    super(message);
  }

  public AppException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public AppException(Throwable cause)
  {
    super(cause);
  }
}
