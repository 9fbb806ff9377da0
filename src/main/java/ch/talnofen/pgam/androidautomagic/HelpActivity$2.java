/*
 * Dismisses and clears the activity's shared progress dialog as soon as the web view draws a new
 * picture, so the dialog lasts only until content appears.
 */
package ch.talnofen.pgam.androidautomagic;

import android.graphics.Picture;
import android.webkit.WebView;

class HelpActivity$2 implements WebView.PictureListener {

    final HelpActivity activity;

    HelpActivity$2(HelpActivity helpactivity) {
        activity = helpactivity;
    }

    public void onNewPicture(WebView webview, Picture picture) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
