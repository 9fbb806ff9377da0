/*
 * Routes page loads of a HelpActivity's web view. On a load error it logs the failing URL and
 * replaces the page with a short HTML message. A link whose URL does not contain the help host
 * text is handed to the system as a view intent instead of loading in place.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.logging.Level;

class HelpActivity$1 extends WebViewClient {

    final HelpActivity activity;

    HelpActivity$1(HelpActivity helpactivity) {
        activity = helpactivity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The message is built only when FINE is enabled, which saves string work on every failed
        // load.
        if (HelpActivity.logger.isLoggable(Level.FINE)) {
            HelpActivity.logger.log(Level.FINE, (new StringBuilder("Could not open url ")).append(failingUrl).append(" due to error ").append(errorCode).append(" (").append(description).append(")").toString());
        }
        // The {0} placeholder becomes the localized error text; the white text matches the black
        // background HelpActivity gives its web view.
        activity.webView.loadData("<html>\n<body style=\"color: white; font-size: larger; padding-top: 30pt;\" >\n{0}\n</body>\n</html>".replace("{0}", activity.getString(R.string.help_not_available_general_error)), "text/html", "UTF-8");
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A plain substring test: a URL containing the text anywhere, even in its query, stays in
        // the web view. Returning true tells the web view the load was handled elsewhere.
        if (!url.contains("help.example")) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
