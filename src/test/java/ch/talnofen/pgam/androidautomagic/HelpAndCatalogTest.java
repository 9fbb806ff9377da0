/*
 * Tests the help and flow catalog pages, both shown in a WebView. An editor's Help button loads
 * that editor's page. Without a network both pages show an explanation. For the catalog, a flow is
 * exported to a file served by a local CatalogServer, whose address reaches the app through the
 * "catalog.url" system property. The web view client sends links to other hosts out as intents,
 * while the catalog's own link downloads, imports and opens the flow.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.persistence.AutomationXml;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import example.vendor.CatalogServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpAndCatalogTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private CatalogServer server;

  /**
   * Runs after every test, so one test's property and server cannot leak into the next.
   */
  @After
  public void stopServer() {
    System.clearProperty("catalog.url");
    if (server != null) {
      server.stop();
    }
  }

  /**
   * The web view is taken as the last child of layout_root.
   */
  private static WebView webView(AppHost host) {
    LinearLayout root = (LinearLayout) host.top().findViewById(R.id.layout_root);
    return (WebView) root.getChildAt(root.getChildCount() - 1);
  }

  private void openEditorHelp(AppHost host) {
    // Opens the editor of the first action whose name starts with "Vibrate"; get() fails the test
    // if there is none.
    String action = host.service().getActions().keySet().stream().filter(n -> n.startsWith("Vibrate")).findFirst().get();
    host.startActivity(new Intent(host.app, ActionActivity.class).putExtra("action.name", action), null, -1);
    host.tap("Help");
  }

  @Test
  public void anEditorsHelpButtonLoadsItsPage() {
    AppHost host = AppHost.launchReady();
    openEditorHelp(host);
    assertTrue(host.top() instanceof HelpActivity);
    assertEquals("http://help.example/help/automagic-1.12.0/en/action_vibrate.html", shadowOf(webView(host)).getLastLoadedUrl());
  }

  @Test
  public void withoutAConnectionHelpAndCatalogSayWhy() {
    AppHost host = AppHost.launchReady();
    ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the device look offline to the app.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    openEditorHelp(host);
    assertTrue(shadowOf(webView(host)).getLastLoadData().data.contains("The help needs an internet connection"));
    // Two Backs return to the list, and "No" answers the dialog that leaving brings up.
    host.back();
    host.back();
    host.tap("No");
    host.tap("Flow catalog");
    assertTrue(shadowOf(webView(host)).getLastLoadData().data.contains("The flow catalog could not be loaded."));
  }

  @Test
  public void aCatalogFlowIsDownloadedAndImported() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionManagerService service = host.service();
    Flow flow = service.getFlow("Gleeo: weekly backup");
    // The flow is exported with AutomationXml into the folder the catalog server serves, then
    // removed, so the import has to add it back.
    try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "Weekly backup.flows"))) {
      AutomationXml.exportFlows(service, out, Collections.singleton(flow));
    }
    service.removeFlow(flow, false);
    server = CatalogServer.start(folder.getRoot());
    System.setProperty("catalog.url", server.getCatalogUrl("en"));

    host.tap("Flow catalog");
    WebView webView = webView(host);
    String page = shadowOf(webView).getLastLoadedUrl();
    assertEquals(server.getCatalogUrl("en"), page);

    // The user taps the catalog's link in the page, which the web view hands to the app.
    String html;
    // The page's HTML is fetched to find the link a user would tap.
    try (InputStream in = new URL(page).openStream()) {
      html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // A link to another site opens in the browser.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/"));
    host.settle();
    assertEquals("http://other.example/", host.outside.get(0).getDataString());
    // So does one whose path merely names the vendor.
    String foreign = "http://other.example/vendor.example/catalog/Weekly%20backup.flows";
    // The path looks like a catalog path, but the host differs, so this link also goes outside.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, foreign));
    host.settle();
    assertEquals(foreign, host.outside.get(1).getDataString());
    Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
    assertTrue(html, link.find());
    // The first href in the page is resolved against the page URL before being handed to the
    // client.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new URL(new URL(page), link.group(1)).toString()));
    // The import finishes after this call returns, so the test waits until the flow editor is on
    // top.
    host.settleUntil(() -> host.top() instanceof FlowActivity);
    assertTrue(service.getFlows().containsKey("Gleeo: weekly backup"));
    assertEquals("Gleeo: weekly backup", host.top().getIntent().getStringExtra("flow.name"));
  }
}
