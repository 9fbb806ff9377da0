/*
 * Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox SDK 1.x for Android
 * (sign-in service, not rebuilt): startAuthentication opens the stand-in AuthActivity, which grants
 * access; the token pair is kept but never checked.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {

    private AccessTokenPair accessTokenPair;

    /**
     * Both arguments are ignored in this stub, unlike the SDK's session, which keeps the app key
     * pair and access type.
     */
    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
    }

    public void startAuthentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    public String finishAuthentication() throws IllegalStateException {
        if (AuthActivity.result == null) {
            throw new IllegalStateException("Authentication was not completed");
        }
        accessTokenPair = AuthActivity.result;
        AuthActivity.result = null;
        // This stub returns the token key, whereas the SDK returns the signed-in user's id.
        return accessTokenPair.key;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }
}
