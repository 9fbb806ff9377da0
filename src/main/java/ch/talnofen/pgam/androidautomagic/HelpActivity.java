/*
 * Shows help pages in a web view built in code, with a progress dialog while a page loads and
 * plain HTML messages when there is no network or a load fails. onCreate wires three callbacks
 * that share the progressDialog field: the chrome client creates the dialog on the first progress
 * tick, the picture listener dismisses it when a picture is drawn, and cancelling it stops the
 * load and closes the screen. Links that leave the help host open through a view intent. The page
 * to open comes from the "url" intent extra, and the web view is paused, resumed and torn down
 * with the activity.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class HelpActivity extends Activity {

    /**
     * Package-visible; the error logging in HelpActivity$1 reads it as well.
     */
    @NonNls
    static final Logger logger = Logger.getLogger(HelpActivity.class.getName());
    /**
     * Shared by the load callbacks: set when a load starts, then dismissed and nulled once a
     * picture is drawn; null while no dialog is shown.
     */
    ProgressDialog progressDialog;
    /**
     * Set in onCreate and nulled in onDestroy; the callbacks, menu and back handling all reach the
     * view through this field.
     */
    WebView webView;

    /**
     * Builds the help page address from the page name. A German default locale picks the de folder
     * and every other language gets en; e.g. "flows" under a French locale gives
     * .../en/flows.html.
     */
    @NonNls
    public static String getHelpUrl(@NonNls @NotNull String helpPageFileName) {
        if ("de".equals(Locale.getDefault().getLanguage())) {
            return "http://help.example/help/automagic-1.12.0/de/" + helpPageFileName + ".html";
        } else {
            return "http://help.example/help/automagic-1.12.0/en/" + helpPageFileName + ".html";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.help_activity);

        final LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root);

        // Created with the application context and added in code. The weight of 1 with fill-parent
        // sizes lets it take the remaining space of the root layout.
        webView = new WebView(getApplicationContext());

        webView.setBackgroundColor(Color.BLACK);
        layoutRoot.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));

        WebSettings webSettings = webView.getSettings();

        // Passwords are not stored, JavaScript is allowed for the help pages, and plugins are off.
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.OFF);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not open url " + failingUrl + " due to error " + errorCode + " (" + description + ")");
                }

                webView.loadData(("<html>\n" +
                        "<body style=\"color: white; font-size: larger; padding-top: 30pt;\" >\n" +
                        "{0}\n" +
                        "</body>\n" +
                        "</html>")
                        .replace("{0}", getString(R.string.help_not_available_general_error)), "text/html", "UTF-8");

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs containing the help host text load inside the view; anything else goes
                // to whichever app handles the view intent, and true marks the load as handled.
                if (!url.contains("help.example")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            private int progress;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress starts at 0, so the first positive value of a load creates the dialog;
                // later values only move the bar.
                if (progress == 0 && newProgress > 0) {
                    progressDialog = new ProgressDialog(HelpActivity.this);
                    progressDialog.setMessage(getString(R.string.loading_message));
                    progressDialog.setCancelable(true);
                    // Cancelling while loading stops the page and closes the whole help screen.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            webView.stopLoading();
                            finish();
                        }
                    });
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(1);
                    progressDialog.setMax(100);
                    progressDialog.show();
                }
                if (progressDialog != null) {
                    progressDialog.setProgress(newProgress);
                }
                progress = newProgress;

                // Reset at 100 so the next page load opens a new dialog.
                if (newProgress == 100) {
                    progress = 0;
                }
            }
        });

        Intent intent = getIntent();

        // Without an intent or a "url" extra nothing is loaded, and the web view stays blank.
        if (intent != null) {
            String helpUrl = intent.getStringExtra("url");

            if (helpUrl != null) {
                // Checked up front so that an offline start shows the connection message instead
                // of waiting for a load error.
                if (isNetworkAvailable()) {
                    webView.loadUrl(helpUrl);
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not open url. No connection available.");
                    }

                    webView.loadData(("<html>\n" +
                            "<body style=\"color: white; font-size: larger; padding-top: 30pt;\" >\n" +
                            "{0}\n" +
                            "</body>\n" +
                            "</html>")
                            .replace("{0}", getString(R.string.help_not_available_connection_unavailable)), "text/html", "UTF-8");

                }
            }
        }
    }

    /**
     * True only when an active network exists and reports both connected and available; with no
     * active network the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) return false;
        if (!activeNetworkInfo.isConnected()) return false;
        return activeNetworkInfo.isAvailable();
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 is the refresh entry matched in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                webView.reload();
                return true;
        }

        // Any other item id is reported as not handled.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The web view is paused after the activity, and in onResume it is resumed before it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check guards against a web view that was never created or already released.
        if (webView != null) {

            // Disables JavaScript and clears history, view, cache and memory before destroy
            // releases the view.
            webView.getSettings().setJavaScriptEnabled(false);

            webView.clearHistory();
            webView.clearView();

            webView.clearCache(true);
            webView.freeMemory();

            webView.destroy();

            // Nulled so the released view is not used again through this field.
            webView = null;
        }
    }
}
