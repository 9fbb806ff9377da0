/*
 * Stand-in for com.dropbox.client2.session.Session of the Dropbox SDK 1.x for Android (sign-in
 * service, not rebuilt): only the access type that the picker names.
 */
package com.dropbox.client2.session;

public interface Session {

    enum AccessType {
        DROPBOX, APP_FOLDER
    }
}
