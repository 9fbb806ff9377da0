/*
 * Stand-in for com.dropbox.client2.exception.DropboxServerException of the Dropbox SDK 1.x for
 * Android: an error that the (here local) Dropbox storage answers, with its reason and body.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    /** The parsed error body; may be null. */
    public final Error body;
    /** The reason phrase, for example "Not Found". */
    public final String reason;

    public DropboxServerException(String reason, String error) {
        super(reason + ": " + error);
        this.reason = reason;
        this.body = new Error(error, null);
    }

    public static class Error {
        /** The technical error message. */
        public final String error;
        /** A message meant for the user; may be null. */
        public final String userError;

        public Error(String error, String userError) {
            this.error = error;
            this.userError = userError;
        }
    }
}
