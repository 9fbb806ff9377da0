/*
 * Displays a remote flow catalog in an embedded WebView and imports flows from it. onCreate loads
 * the "url" extra when a network is connected and shows an inline error page otherwise. The
 * WebViewClient sends links to other hosts to the system. It downloads links ending in ".flows" in
 * a background ProgressTask and sends the bytes to ActionManagerService as a CATALOG_IMPORT
 * intent. A WebChromeClient mirrors page-load progress in a cancelable dialog. The menu offers
 * refresh, and the activity's lifecycle calls are forwarded to the WebView, which is wiped on
 * destroy.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.HttpSession;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;
import ch.talnofen.pgam.androidautomagic.util.ProgressTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CatalogActivity extends Activity {
    /**
     * Every log call below checks isLoggable first, so message strings are only built when that
     * level is enabled.
     */
    @NonNls static final Logger logger = Logger.getLogger(CatalogActivity.class.getName());

    /**
     * Created in onCreate and set to null in onDestroy. The other callbacks use it without a null
     * check.
     */
    WebView webView;

    /**
     * The system property takes precedence. Otherwise the default locale's language picks the
     * page: "de" (for example de_CH) gives the German catalog and any other language gives the
     * English one. This value is only used for host matching in shouldOverrideUrlLoading, while
     * the first page comes from the intent extra.
     */
    @NonNls public static String getCatalogUrl() {
        // Where the catalog server can't be had, the system property names a stand-in (stubs/).
        if (System.getProperty("catalog.url") != null) {
            return System.getProperty("catalog.url");
        }
        return "de".equals(Locale.getDefault().getLanguage()) 
                ? "http://vendor.example/catalog/automagic-1.12.0/de/catalog.html" 
                : "http://vendor.example/catalog/automagic-1.12.0/en/catalog.html";
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.catalog_activity);

        LinearLayout pluginFrame = (LinearLayout) findViewById(R.id.layout_root);

        // Built in code and added to the layout's root LinearLayout, filling it with weight 1.
        webView = new WebView(getApplicationContext());
        
        webView.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1f);
        pluginFrame.addView(webView, layoutParams);

        WebSettings settings = webView.getSettings();
        // Passwords are not saved and plugins are off, while JavaScript is enabled for the catalog
        // pages.
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.OFF);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not open url " + failingUrl + " due to error " + errorCode + " (" + description + ")");
                }
                // Replaces the failed page with a local HTML message, substituting the localized
                // error text for the "{0}" placeholder.
                webView.loadData(("<html>\n" +
                        "<body style=\"color: white; font-size: larger; padding-top: 30pt;\" >\n" +
                        "{0}\n" +
                        "</body>\n" +
                        "</html>").replace("{0}", getString(R.string.catalog_not_available_general_error)),
                        "text/html", "UTF-8");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String urlString) {
                final boolean result;
                
                String host = Uri.parse(urlString).getHost();
                String catalogHost = Uri.parse(getCatalogUrl()).getHost();
                if (host == null || !(host.equalsIgnoreCase(catalogHost)
                        || host.toLowerCase(Locale.US).endsWith("." + catalogHost))) {
                    // Foreign links open through ACTION_VIEW, and returning true keeps the WebView
                    // from loading them itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                    result = true;
                } else if (urlString.endsWith(".flows")) {
                    // A flows file is never displayed. It is downloaded off the UI thread while a
                    // please-wait dialog shows.
                    ProgressTask progressTask = new ProgressTask(CatalogActivity.this, getString(R.string.progress_please_wait_message), true) {
                        private final String url = urlString;
                        // Kept as a field so onCancel can close the session while a download is
                        // running.
                        private HttpSession client;

                        @Override
                        public Object doInBackground() throws IOException {
                            return download();
                        }

                        public byte[] download() throws IOException {

                            // A fresh session with its own empty cookie store is created for each
                            // download.
                            client = HttpSession.create(
                                    "Mozilla/5.0 (compatible; Automagic)",
                                    null, new BasicCookieStore(), true);

                            try {
                                HttpGet getMethod = new HttpGet(url);


                                HttpResponse response = client.execute(getMethod);
                                StatusLine status = response.getStatusLine();
                                // Only 200 is accepted. For example, a 404 raises AppException
                                // with the status code in its message.
                                if (status.getStatusCode() != HttpStatus.SC_OK) {
                                    throw new AppException("Server returned HTTP status " + status.getStatusCode());
                                }

                                InputStream inputStream = HttpSession.getContent(response.getEntity());


                                // The whole response body is read into memory before it is handed
                                // to the service.
                                byte[] receivedData = IoUtils.readBytes(inputStream);

                                return receivedData;
                            } finally {
                                // Closes the session whether the download succeeds or throws.
                                client.close();
                            }
                        }

                        @Override
                        public void onCancel() {
                            // A cancel can arrive before the session exists, hence the null check.
                            // Close errors are logged and not rethrown.
                            if (client != null) {
                                try {
                                    client.close();
                                } catch (Exception e) {
                                    if (logger.isLoggable(Level.SEVERE)) {
                                        logger.log(Level.SEVERE, " Could not cancel download", e);
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute() {
                            try {
                                // Any failure in this block, including the cast of the result, is
                                // logged and swallowed, so the user sees no error for it.
                                byte[] data = (byte[]) getResult();
                                Intent intent = new Intent(CatalogActivity.this, ActionManagerService.class);
                                intent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.CATALOG_IMPORT");
                                // The service receives the raw file bytes under the "data" extra
                                // with the import action set above.
                                intent.putExtra("data", data);
                                startService(intent);
                            } catch (Throwable e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not download and import flow from url: " + url, e);
                                }
                            }
                        }
                    };
                    progressTask.execute();
                    result = true;
                } else {
                    // Catalog-host links that are not flows files fall through to the default
                    // handling.
                    result = super.shouldOverrideUrlLoading(view, urlString);
                }
                
                return result;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            
            private ProgressDialog progressDialog;
            // Last progress value reported; 0 means no dialog is currently open.
            private int progress;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Opens a dialog on the first nonzero progress after idling. Example: 0→10 opens
                // it, 10→60 updates it, and 100 dismisses it and resets to 0, so the next page
                // load opens a new one.
                if (this.progress == 0 && newProgress > 0) {
                    progressDialog = new ProgressDialog(CatalogActivity.this);
                    progressDialog.setMessage(getString(R.string.loading_message));
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface i) {
                            // Cancelling the dialog stops the load and closes the whole activity,
                            // not just the dialog.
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
                progressDialog.setProgress(newProgress);
                progress = newProgress;
                if (newProgress == 100) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    progress = 0;
                }
            }
        });


        Intent intent = getIntent();
        // Without a "url" extra nothing is loaded, and the black view stays empty.
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (url != null) {
                if (isNetworkAvailable()) {
                    webView.loadUrl(url);
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not open url. No connection available.");
                    }
                    webView.loadData(("<html>\n" +
                            "<body style=\"color: white; font-size: larger; padding-top: 30pt;\" >\n" +
                            "{0}\n" +
                            "</body>\n" +
                            "</html>").replace("{0}", getString(R.string.catalog_not_available_general_error)),
                            "text/html", "UTF-8");
                }
            }
        }
    }

    /**
     * True only when an active network exists, is connected and is available. It is checked once
     * in onCreate, not on refresh or later navigation.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //noinspection ConstantConditions
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        if (!activeNetwork.isConnected()) {
            return false;
        }
        return activeNetwork.isAvailable();
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);
        // A single item whose id, Menu.FIRST, is matched in onOptionsItemSelected.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem menuItem) {
        final boolean result;

        switch (menuItem.getItemId()) {
            case Menu.FIRST: {
                // Reloads the current page without the network check done in onCreate.
                webView.reload();
                result = true;
                break;
            }
            default:
                result = false;
        }
        
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the WebView pause its own processing while the activity is not in the foreground.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        // The WebView is resumed before the activity's own onResume, the reverse of the order used
        // in onPause.
        webView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            // Teardown disables JavaScript and clears history, the displayed view and the cache
            // (including disk files, since true is passed) before destroy. The field is then
            // nulled so the view is not used after it is destroyed.
            settings.setJavaScriptEnabled(false);

            webView.clearHistory();
            webView.clearView();
            webView.clearCache(true);
            webView.freeMemory();

            webView.destroy();
            webView = null;
        }
    }
    
}
