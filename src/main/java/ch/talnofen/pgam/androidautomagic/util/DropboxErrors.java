package ch.talnofen.pgam.androidautomagic.util;

public class DropboxErrors {
  /**
   * Prefers the body's userError, then its error, then the reason, then the exception's own message.
   */
  public static String getErrorMessage(com.dropbox.client2.exception.DropboxServerException exception) {
    com.dropbox.client2.exception.DropboxServerException.Error dropboxException = exception.body;
    if (dropboxException != null) {
      if (dropboxException.userError != null) {
        return dropboxException.userError;
      }
      if (dropboxException.error != null) {
        return dropboxException.error;
      }
    }
    if (exception.reason != null) {
      return exception.reason;
    }
    return exception.getMessage();
  }
}
