/*
 * Drives a cancellable progress dialog from the web view's load progress. The dialog is stored in
 * the activity's shared field, where the picture listener later dismisses it.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.ProgressDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class HelpActivity$3 extends WebChromeClient {

    /**
     * The last progress value seen; 0 means no load is under way, so the next positive value opens
     * a new dialog.
     */
    private int progress;
    final HelpActivity activity;

    HelpActivity$3(HelpActivity helpactivity) {
        activity = helpactivity;
    }

    public void onProgressChanged(WebView webview, int i) {
        if (progress == 0 && i > 0) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity.getString(R.string.loading_message));
            activity.progressDialog.setCancelable(true);
            activity.progressDialog.setOnCancelListener(new HelpActivity$3$1(this));
            activity.progressDialog.setIndeterminate(false);
            activity.progressDialog.setProgressStyle(1);
            activity.progressDialog.setProgress(1);
            activity.progressDialog.setMax(100);
            activity.progressDialog.show();
        }
        // The dialog may already be dismissed and nulled by the picture listener while progress
        // keeps arriving.
        if (activity.progressDialog != null) {
            activity.progressDialog.setProgress(i);
        }
        progress = i;
        // Resetting at 100 lets the next load open a fresh dialog; e.g. 30, 70, 100 and then 10
        // opens a second dialog at 10.
        if (i == 100) {
            progress = 0;
        }
    }

}
