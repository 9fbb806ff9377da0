package ch.talnofen.pgam.androidautomagic.util;

public class DropboxErrors {
  /**
   * Prefers the nested object's b, then its a, then c, then the exception's own message.
   */
  public static String getErrorMessage(com.dropbox.client2.a.e exception) {
    com.dropbox.client2.a.f dropboxException = exception.a;
    if (dropboxException != null) {
      if (dropboxException.b != null) {
        return dropboxException.b;
      }
      if (dropboxException.a != null) {
        return dropboxException.a;
      }
    }
    if (exception.c != null) {
      return exception.c;
    }
    return exception.getMessage();
  }
}
