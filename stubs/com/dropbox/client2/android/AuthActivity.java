/*
 * Stand-in for com.dropbox.client2.android.AuthActivity of the Dropbox SDK 1.x for Android. The
 * real one signs in through the Dropbox app or a browser; sign-in services are not rebuilt, so this
 * one grants access at once with a new token pair and closes, which brings the caller back to its
 * onResume as the real sign-in does.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

public class AuthActivity extends Activity {

    /** The token pair of the last sign-in, until an AndroidAuthSession takes it. */
    static AccessTokenPair result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        finish();
    }
}
