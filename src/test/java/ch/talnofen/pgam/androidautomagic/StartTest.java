/*
 * Runs the app's first launch, accepts the terms and checks that the flow list shows each of the
 * four flows the service holds, along with the count. It then stops the service and checks that
 * the flows, an enabled sample flow and a set global variable come back in a new service from
 * flows.xml and variables.bin.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void firstRunAcceptsTermsListsSampleFlowsAndKeepsThem() {
    AppHost host = AppHost.launch();
    assertTrue(host.texts().contains("Terms of service"));

    host.tap("Accept");
    ActionManagerService service = host.service();
    assertTrue(service.isInitialised());
    TreeSet<String> names = new TreeSet<>(service.getFlows().keySet());
    assertEquals(4, names.size());
    for (String name : names) {
      // A flow's row may carry the suffix " (disabled)", so either form counts.
      assertTrue(name, host.texts().contains(name) || host.texts().contains(name + " (disabled)"));
    }
    assertTrue(host.texts().contains("4 flows"));

    service.getGlobalVariables().set("global_kept", 42L);
    host.stopService();
    assertTrue(ActionManagerService.getFile("flows.xml").isFile());
    assertTrue(ActionManagerService.getFile("variables.bin").isFile());

    ActionManagerService again = host.service();
    assertTrue(again.isInitialised());
    assertEquals(names, new TreeSet<>(again.getFlows().keySet()));
    assertTrue(again.getFlow("Gleeo: weekly backup").isEnabled());
    assertEquals(42L, again.getGlobalVariables().get("global_kept"));
  }
}
