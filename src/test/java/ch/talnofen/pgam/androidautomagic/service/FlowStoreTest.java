/*
 * Checks how the service keeps flows in flows.xml, guarded by a separate checksum file, and global
 * variables in variables.bin. Each test writes state through the service, stops it, launches the
 * app again with AppHost and compares what comes back. Static helpers read files from the data
 * folder and render a flow as one line of text, so that whole graphs can be compared as strings.
 * Other tests in the package use read as well. restart stops the host's service first, so the next
 * launch always loads from disk.
 */
package ch.talnofen.pgam.androidautomagic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** flows.xml with its checksum, and variables.bin, as the service keeps them across starts. */
@RunWith(RobolectricTestRunner.class)
public class FlowStoreTest extends EngineFixture {

  /** A file of the app's data folder, "" while there is none. */
  public static String read(String name) {
    try {
      // Any IOException gives the empty string, not only a missing file. That lets settleUntil
      // polls keep waiting until the file appears instead of failing.
      return new String(Files.readAllBytes(ActionManagerService.getFile(name).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  static String flowsFile() {
    // Whitespace between tags is removed so that assertions can match runs such as
    // "<name>kept</name><enabled>false</enabled>" whatever the indentation. Text inside elements
    // stays as it is.
    return read("flows.xml").replaceAll(">\\s+<", "><");
  }

  /** Stops the service and starts the program again, as after a reboot. */
  ActionManagerService restart() {
    host.stopService();
    return AppHost.launch().service();
  }

  @Test
  public void flowsAreSavedAfterARunAndOnLeavingTheEditorAndLoadedAtStart() {
    Flow flow = flow("kept", shortcut("keep"));
    link(flow.getStartContainer(), ConnectionType.NORMAL, log(flow, "ran"));
    service.setFlowEnabled(flow, true);

    fire("keep");
    // The start time is expected in the file right after the run, before any restart, which shows
    // that a run saves the flows.
    assertTrue(flowsFile().contains("<lastExecutionStartTime>" + flow.getLastExecutionStartTime() + "<"));

    host.tap("kept");
    host.tap("Disable flow");
    // Leaving the editor is what saves, so the disabled state is only looked for after going back.
    host.back();
    // The editor saves on a background thread.
    host.settleUntil(() -> flowsFile().contains("<name>kept</name><enabled>false</enabled>"));

    Flow loaded = restart().getFlow("kept");
    assertFalse(loaded.isEnabled());
    assertEquals(flow.getLastExecutionStartTime(), loaded.getLastExecutionStartTime());
    // The first link of the start container leads to the single log action added above.
    ActionNode action = (ActionNode) ((Connection) loaded.getStartContainer().getLinks().get(0)).getTarget();
    assertEquals("log ran", action.getAction().getDisplayText());
  }

  @Test
  public void aChangedFileIsOfferedToLoadWithAllFlowsDisabledAndVariablesStay() throws IOException {
    service.getGlobalVariables().set("global_kept", "yes");
    host.stopService();
    // Appending keeps the XML readable but changes its bytes, so the stored checksum no longer
    // matches.
    try (FileWriter edit = new FileWriter(ActionManagerService.getFile("flows.xml"), true)) {
      edit.write("<!-- edited -->\n");
    }

    AppHost again = AppHost.launch();
    ActionManagerService started = again.service();
    // After a failed check, nothing is loaded until the user answers the dialog. The globals come
    // from variables.bin and are not affected.
    assertFalse(started.isFlowsLoaded());
    assertTrue(started.getFlows().isEmpty());
    assertEquals("yes", started.getGlobalVariables().get("global_kept"));
    assertTrue(again.texts().contains("Flows could not be verified"));

    again.tap("Yes");
    // Four are the sample flows that firstRunBuildsTheSampleFlows describes. After a load the user
    // confirmed, each flow is disabled and no trigger is active.
    assertEquals(4, started.getFlows().size());
    for (Flow flow : started.getFlows().values()) {
      assertFalse(flow.getDisplayText(), flow.isEnabled());
    }
    for (Trigger trigger : started.getTriggers().values()) {
      assertFalse(trigger.getDisplayText(), trigger.isActive());
    }
    // Saved by hand, so the restart below can only see the global if the save reached
    // variables.bin.
    started.saveVariables();
    assertEquals("yes", restart().getGlobalVariables().get("global_kept"));
  }

  /** A flow as "triggers -> TYPE target ..." along its links, depth first. */
  static String describe(Flow flow) {
    StringBuilder out = new StringBuilder();
    for (Trigger trigger : flow.getStartContainer().getItems()) {
      out.append(trigger.getDisplayText()).append(trigger.isActive() ? " (active)" : "");
    }
    describe(flow.getStartContainer(), out);
    // Locale time formats can put a narrow no-break space before AM or PM. Replacing it with a
    // plain space keeps the expected strings typeable.
    return out.toString().replace('\u202f', ' ');
  }

  static void describe(Node node, StringBuilder out) {
    // Depth first: each link's target is printed and then its own links, so sibling branches
    // follow one another without separators. A cycle in the flow would recurse without end.
    for (Object link : node.getLinks()) {
      Connection connection = (Connection) link;
      Node target = connection.getTarget();
      // A target that is neither an ActionNode nor a ConditionNode would fail the cast here.
      out.append(" -").append(connection.getKind()).append("-> ").append(target instanceof ActionNode
          ? ((ActionNode) target).getAction().getDisplayText() : ((ConditionNode) target).getCondition().getDisplayText());
      describe(target, out);
    }
  }

  @Test
  public void firstRunBuildsTheSampleFlows() {
    // The sample flows are built in memory on a first start, before any flows.xml exists.
    assertFalse(ActionManagerService.getFile("flows.xml").exists());
    assertEquals("Periodic timer: every 5m -NORMAL-> Gleeo recording -TRUE-> Sound: Notification ",
        describe(service.getFlow("Gleeo: beep while recording")));
    assertEquals("Time: 8:30 AM Mon,Tue,Wed,Thu,Fri -NORMAL-> Gleeo start recording: Sample project Work -NORMAL-> Vibrate: Pattern 2 (-- --)",
        describe(service.getFlow("Gleeo: start recording")));
    assertEquals("Time: 4:30 PM Mon,Tue,Wed,Thu,Fri -NORMAL-> Gleeo stop recording -NORMAL-> Vibrate: Pattern 5 (..)",
        describe(service.getFlow("Gleeo: stop recording")));
    Flow backup = service.getFlow("Gleeo: weekly backup");
    // Only the start of the export action's name is fixed here, so it is looked up among the
    // action names by that prefix.
    assertEquals("Time: 8:00 PM Sun (active) -NORMAL-> " + service.getActions().keySet().stream().filter(n -> n.startsWith("Gleeo export (All) to ")).findFirst().get()
        + " -NORMAL-> Notification on statusbar: Gleeo data exported (Notification)", describe(backup));
    assertTrue(backup.isEnabled());
    // Of the sample flows, only the weekly backup starts enabled.
    assertEquals(1, service.getFlows().values().stream().filter(Flow::isEnabled).count());
    int locations = 0;
    for (Trigger trigger : service.getTriggers().values()) {
      if (trigger instanceof LocationTrigger) {
        LocationTrigger place = (LocationTrigger) trigger;
        assertEquals(100, place.getRadius(), 0);
        // Entering counts 1 and exiting counts 10, so two entering or two exiting triggers would
        // give 2 or 20, not the expected 11 for one of each.
        locations += place.isEntering() ? 1 : 10;
      }
    }
    assertEquals(11, locations);
  }

  @Test
  public void globalsKeepParcelableValuesAndABrokenFileIsReportedNotFatal() throws IOException {
    Location place = new Location("gps");
    place.setLatitude(47.5);
    service.getGlobalVariables().set("global_place", place);
    host.stopService();
    AppHost again = AppHost.launch();
    // A Location is parcelable, so this checks that such values survive the round trip through
    // variables.bin.
    assertEquals(47.5, ((Location) again.service().getGlobalVariables().get("global_place")).getLatitude(), 0);

    again.stopService();
    // Three arbitrary bytes cannot be read back. The start must still finish, with a toast instead
    // of a crash.
    Files.write(ActionManagerService.getFile("variables.bin").toPath(), new byte[] {1, 2, 3});
    assertTrue(AppHost.launch().service().isInitialised());
    assertTrue(ShadowToast.showedToast("Could not read the global variables"));
  }

  @Test
  public void aFileWithoutChecksumLoadsAndOneWithAnUnknownTypeIsNotLoaded() throws IOException {
    flow("saved", shortcut("saved"));
    host.stopService();
    // Deleting the checksum file shows that a file without a checksum is loaded as it is, without
    // the verify dialog.
    assertTrue(host.app.getFileStreamPath("flow_check").delete());
    AppHost again = AppHost.launch();
    assertTrue(again.service().getFlows().containsKey("saved"));

    again.stopService();
    Files.write(ActionManagerService.getFile("flows.xml").toPath(), flowsFile().replace("type=\"shortcut\"", "type=\"moon_phase\"").getBytes(StandardCharsets.UTF_8));
    // The checksum is deleted again so that the unknown type, and not a checksum mismatch, is what
    // stops the load.
    assertTrue(host.app.getFileStreamPath("flow_check").delete());
    assertFalse(AppHost.launch().service().isInitialised());
    assertTrue(ShadowToast.getTextOfLatestToast().matches("Could not load the flows: .*Unknown type 'moon_phase'.*"));
  }
}
