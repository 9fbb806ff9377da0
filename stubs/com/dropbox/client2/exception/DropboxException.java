/*
 * Stand-in for com.dropbox.client2.exception.DropboxException of the Dropbox SDK 1.x for Android.
 * The SDK's servers (API v1) are retired and no registry serves a client that works here; see
 * DropboxAPI in this folder.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
