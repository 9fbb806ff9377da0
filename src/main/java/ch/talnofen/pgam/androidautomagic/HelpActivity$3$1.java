/*
 * When the loading dialog is cancelled, stops the web view's current load and finishes the
 * activity, so backing out of loading leaves help entirely.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class HelpActivity$3$1
        implements android.content.DialogInterface.OnCancelListener {

    final HelpActivity$3 chromeClient;

    public void onCancel(DialogInterface dialoginterface) {
        chromeClient.activity.webView.stopLoading();
        chromeClient.activity.finish();
    }

    HelpActivity$3$1(HelpActivity$3 client) {
        chromeClient = client;
    }
}
