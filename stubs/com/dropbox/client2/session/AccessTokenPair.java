/*
 * Stand-in for com.dropbox.client2.session.AccessTokenPair of the Dropbox SDK 1.x for Android
 * (sign-in service, not rebuilt): the user's access token and secret.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
