/*
 * Feeds flows files into the app the two ways they arrive: as a file opened through an ACTION_VIEW
 * intent, and as bytes in the "data" extra of the service's CATALOG_IMPORT intent. The resource
 * shared.flows holds a flow named "imported" and one that has the same name as the sample flow
 * "Gleeo: weekly backup". The tests can therefore check the summary of added and skipped flows,
 * that imported flows stay disabled, and that an action of unknown type loads as a
 * DoNothingAction. Broken input must be refused without changing the four sample flows or stopping
 * the service.
 */
package ch.talnofen.pgam.androidautomagic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Flows files come in through FlowImportActivity and the catalog's service intent. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest extends EngineFixture {

  static byte[] sharedFlows() throws IOException {
    try (InputStream in = ImportTest.class.getResourceAsStream("/flows/shared.flows")) {
      // getResourceAsStream returns null for a missing resource, so the resource must be on the
      // test classpath.
      return in.readAllBytes();
    }
  }

  /** Opens a file with the app, as a file manager does. */
  void open(String name, byte[] data) throws IOException {
    // The file goes next to the data directory, outside the app's own folder, and is opened by its
    // file: URI as a file manager would open it.
    File file = new File(ActionManagerService.getDataDirectory().getParentFile(), name);
    Files.write(file.toPath(), data);
    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)), null, -1);
    host.settle();
  }

  @Test
  public void openedFlowsFileIsImportedDisabledAndTheListTellsWhatWasAddedAndSkipped() throws IOException {
    open("shared.flows", sharedFlows());

    String shown = String.join("\n", host.texts());
    // The message text is passed as the assertion message, so a failure shows what the screen
    // said.
    assertTrue(shown, shown.contains("1 flows imported:\n- imported"));
    assertTrue(shown, shown.contains("1 flows skipped because a flow with the same name exists:\n- Gleeo: weekly backup"));
    Flow imported = service.getFlow("imported");
    assertFalse(imported.isEnabled());
    host.tap("OK");

    service.setFlowEnabled(imported, true);
    // The imported flow is fired by its trigger name "hello" once it has been enabled.
    fire("hello");
    assertTrue(logged("hello from the import"));
    // Follows the first link twice, from the start to its first node and from there to the next
    // one, which the file gives an action type the app does not know.
    ActionNode unknown = (ActionNode) ((Connection) ((Connection) imported.getStartContainer().getLinks().get(0)).getTarget().getLinks().get(0)).getTarget();
    assertTrue(unknown.getAction() instanceof DoNothingAction);
  }

  @Test
  public void aFileThatIsNoFlowsFileIsRefused() throws IOException {
    // Truncated XML that cannot be parsed as a flows file.
    open("broken.flows", "<data><flow".getBytes());

    assertTrue(host.texts().contains("Could not import the flows: the file is not a valid flows file."));
    assertEquals(4, service.getFlows().size());
    // So is such a file from the catalog, and the service stays.
    host.startService(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.CATALOG_IMPORT")
        .setClass(host.app, ActionManagerService.class).putExtra("data", "<data><flow".getBytes()));
    host.settle();
    assertEquals(4, service.getFlows().size());
  }

  @Test
  public void catalogImportOpensTheFlowAndTellsOfTypesNotImportedOrOfADuplicate() throws IOException {
    Intent catalog = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.CATALOG_IMPORT")
        .setClass(host.app, ActionManagerService.class)
        .putExtra("data", new String(sharedFlows(), "UTF-8").replaceAll("(?s)<flow type=\"flow\">\\s*<name>Gleeo.*?</flow>", "").getBytes("UTF-8"));
    host.startService(catalog);
    host.settle();
    // A catalog import opens the flow screen on the imported flow instead of showing a summary
    // list.
    assertEquals("imported", host.top(FlowActivity.class).getIntent().getStringExtra("flow.name"));
    assertTrue(host.texts().contains("Premium objects not imported"));
    host.tap("OK");
    host.back();

    // The same data a second time clashes with the flow imported just before, so the flow screen
    // opens on it again with the duplicate notice.
    host.startService(catalog);
    host.settle();
    assertEquals("imported", host.top(FlowActivity.class).getIntent().getStringExtra("flow.name"));
    assertTrue(host.texts().toString(), host.texts().contains("Flow already exists"));
  }
}
