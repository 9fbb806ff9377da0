/*
 * Robolectric tests that drive the flow list screen the way a user would, through AppHost taps,
 * long-press menus (the "long:" prefix) and dialogs, and then check the outcome against
 * ActionManagerService. The flow helper builds a flow from a shortcut trigger, a log action and,
 * optionally, a flow-enabled condition. It registers all of them with the service, then settles
 * the host and scrolls the list to the top so the new row can be tapped. The tests find rows by
 * their labels. A disabled flow reads "Name (disabled)", and flows without a group sit under "No
 * group". Each test launches its own host with AppHost.launchReady.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.action.WriteToLogAction;
import ch.talnofen.pgam.androidautomagic.condition.FlowCondition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.trigger.NamedVariable;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Managing flows on the flow list, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class FlowListTest {

  /**
   * Makes the flow "name": its shortcut trigger "Shortcut: name" leads to the action
   * "Write to log: name" (and, with a condition, through "Flow enabled: name" on TRUE).
   */
  static Flow flow(AppHost host, String name, String group, boolean condition) {
    // Each item is added to the service before the flow refers to it, so later lookups by display
    // text ("Shortcut: name", "Write to log: name") return the same objects the flow holds.
    ActionManagerService service = host.service();
    NamedVariable trigger = new NamedVariable();
    trigger.setTitle(name);
    // The display text comes from the trigger's own description; the tests later look it up as
    // "Shortcut: name".
    trigger.setDisplayText(trigger.getDescription(host.app));
    service.addTrigger(trigger);
    WriteToLogAction action = new WriteToLogAction();
    // The {trigger} placeholder is kept literally in the log text, and ItemEditorTest checks this
    // exact string, for example "Alpha ran by {trigger}".
    action.setText(name + " ran by {trigger}");
    action.setDisplayText("Write to log: " + name);
    service.addAction(action);
    Flow flow = new Flow();
    flow.setDisplayText(name);
    flow.setGroup(group);
    // The start container both holds the trigger and serves as the node the first link leaves
    // from.
    flow.getStartContainer().addItem(trigger);
    Node from = flow.getStartContainer();
    ActionNode actionNode = new ActionNode(flow, action);
    // The action sits lower (y 367.5) than an optional condition (y 192.5), so the layout reads
    // start, condition, action from top to bottom.
    actionNode.centerAt(105, 367.5f);
    // With a condition the chain is start → condition over a NORMAL link, then condition → action
    // over a TRUE link. Without one it is start → action over a NORMAL link. The from variable
    // tracks which node the action link leaves.
    if (condition) {
      FlowCondition flowCondition = new FlowCondition();
      flowCondition.setFlowName(name);
      flowCondition.setDisplayText(flowCondition.getDefaultName(host.app));
      service.addCondition(flowCondition);
      ConditionNode conditionNode = new ConditionNode(flow, flowCondition);
      conditionNode.centerAt(105, 192.5f);
      from.addLink(new Connection(conditionNode, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
      from = conditionNode;
    }
    from.addLink(new Connection(actionNode, condition ? ConnectionType.TRUE : ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
    // The flow is added only after all its links are in place. Settling lets the list refresh, and
    // up scrolls so the new row is on screen for the next tap.
    service.addFlow(flow);
    host.settle();
    up(host);
    return flow;
  }

  /** The user scrolls the flow list to its top. */
  static void up(AppHost host) {
    // Taps find rows by visible text, so after coming back to the list the tests scroll to
    // position 0 to bring the top rows into view.
    list(host).setSelection(0);
  }

  /**
   * The view is looked up on the current top activity on every call, because the list activity can
   * be rebuilt (as in the launcher relaunch test), and a kept reference would point at the old
   * one.
   */
  static ExpandableListView list(AppHost host) {
    return (ExpandableListView) host.top().findViewById(R.id.list);
  }

  /** Types into the text field of the dialog on top. */
  static void type(String text) {
    AppHost.findEdit(AppHost.topDialog().getWindow().getDecorView()).setText(text);
  }

  /**
   * Returns the name of the flow open in the FlowActivity on top; the tests use it to see which
   * flow a menu entry opened.
   */
  static String edited(AppHost host) {
    return host.top(FlowActivity.class).flow.getDisplayText();
  }

  /**
   * A new flow from the main menu gets the next free "Flow N" name, is disabled and has no group.
   * From a group header's long-press menu it joins that group, so the second one is "Flow 2" in
   * "Home".
   */
  @Test
  public void newFlowFromTheMenuOrAGroupIsDisabledAndOpens() {
    AppHost host = AppHost.launchReady();
    flow(host, "Alpha", "Home", false);

    host.tap("New flow");
    assertEquals("Flow 1", edited(host));
    Flow first = host.service().getFlow("Flow 1");
    assertFalse(first.isEnabled());
    assertNull(first.getGroup());

    host.back();
    // The list must be scrolled up again after Back, or the "Home" header may not be found for the
    // long press.
    up(host);
    host.tap("long:Home");
    host.tap("New flow");
    assertEquals("Flow 2", edited(host));
    assertEquals("Home", host.service().getFlow("Flow 2").getGroup());
  }

  /**
   * Tapping a row opens that flow. Renaming to a taken name shows an error, then reopens the
   * rename dialog with the refused text. A free name renames the same Flow object.
   */
  @Test
  public void tapOpensTheFlowAndRenameRefusesATakenName() {
    AppHost host = AppHost.launchReady();
    Flow alpha = flow(host, "Alpha", null, false);
    flow(host, "Beta", null, false);

    host.tap("Alpha (disabled)");
    assertEquals("Alpha", edited(host));
    host.back();

    up(host);
    host.tap("long:Alpha (disabled)");
    host.tap("Rename");
    type("Beta");
    host.tap("OK");
    assertTrue(host.texts().contains("A flow with the name Beta already exists"));
    host.tap("OK");
    // The rename dialog comes back with the refused name.
    assertEquals("Beta", AppHost.findEdit(AppHost.topDialog().getWindow().getDecorView()).getText().toString());
    type("Gamma");
    host.tap("OK");

    // assertSame shows the rename re-keys the existing Flow object rather than storing a new one,
    // and the old key is gone.
    assertSame(alpha, host.service().getFlow("Gamma"));
    assertNull(host.service().getFlow("Alpha"));
    up(host);
    assertTrue(host.texts().contains("Gamma (disabled)"));
  }

  /**
   * Enable from the menu sets the flow enabled and activates its trigger, and the row drops the "
   * (disabled)" suffix. Disable reverses both.
   */
  @Test
  public void enableAndDisableStartAndStopTheTriggers() {
    AppHost host = AppHost.launchReady();
    Flow alpha = flow(host, "Alpha", null, false);
    // The trigger is fetched by the display text that flow() gave it, and cast to the
    // NamedVariable type used there.
    NamedVariable trigger = (NamedVariable) host.service().getTrigger("Shortcut: Alpha");

    host.tap("long:Alpha (disabled)");
    host.tap("Enable");
    assertTrue(alpha.isEnabled());
    assertTrue(trigger.isActive());
    up(host);
    assertTrue(host.texts().contains("Alpha"));

    host.tap("long:Alpha");
    host.tap("Disable");
    assertFalse(alpha.isEnabled());
    assertFalse(trigger.isActive());
  }

  /**
   * Each Copy opens a disabled copy in the original's group whose start container holds equal
   * items. A second copy of the same flow gets a numbered name because "Alpha (copy)" is already
   * taken.
   */
  @Test
  public void copyAddsDisabledNumberedCopiesInTheSameGroupAndOpensThem() {
    AppHost host = AppHost.launchReady();
    Flow alpha = flow(host, "Alpha", "Home", false);
    // Alpha is enabled first, so its row reads plain "Alpha" and the copies' disabled state cannot
    // come from the original.
    host.service().setFlowEnabled(alpha, true);
    host.settle();

    // Both passes copy Alpha itself, not the earlier copy, so the second name becomes "Alpha
    // (copy)2".
    for (String name : new String[]{"Alpha (copy)", "Alpha (copy)2"}) {
      up(host);
      host.tap("long:Alpha");
      host.tap("Copy");
      assertEquals(name, edited(host));
      Flow copy = host.service().getFlow(name);
      assertFalse(copy.isEnabled());
      assertEquals("Home", copy.getGroup());
      // assertEquals compares the item lists by equality, so this checks matching contents, not
      // shared list identity.
      assertEquals(alpha.getStartContainer().getItems(), copy.getStartContainer().getItems());
      host.back();
    }
  }

  /**
   * The delete dialog's checkbox is checked by default, and then items used by no other flow are
   * removed with the flow. Items still used elsewhere stay. Unchecking keeps them even when
   * nothing uses them any more.
   */
  @Test
  public void deleteRemovesTheUnusedTriggersConditionsAndActionsOnlyWhenAsked() {
    AppHost host = AppHost.launchReady();
    ActionManagerService service = host.service();
    flow(host, "Alpha", null, true);
    flow(host, "Beta", null, true);
    // The test relies on this copy of Beta using Beta's own trigger, condition and action, so
    // those items are still in use when Beta is deleted.
    Flow beta2 = new Flow(service.getFlow("Beta"));
    beta2.setDisplayText("Beta 2");
    service.addFlow(beta2);
    host.settle();

    // Checked (the default): Alpha's own items go.
    up(host);
    host.tap("long:Alpha (disabled)");
    host.tap("Delete");
    assertTrue(host.texts().contains("Delete the flow Alpha?"));
    host.tap("OK");
    assertNull(service.getFlow("Alpha"));
    assertNull(service.getTrigger("Shortcut: Alpha"));
    assertNull(service.getCondition("Flow enabled: Alpha"));
    assertNull(service.getAction("Write to log: Alpha"));

    // Checked, but another flow still uses them: they stay.
    up(host);
    host.tap("long:Beta (disabled)");
    host.tap("Delete");
    host.tap("OK");
    assertNull(service.getFlow("Beta"));
    assertNotNull(service.getTrigger("Shortcut: Beta"));
    assertNotNull(service.getAction("Write to log: Beta"));

    // Unchecked: they stay although no flow uses them now.
    up(host);
    host.tap("long:Beta 2 (disabled)");
    host.tap("Delete");
    // Tapping the checkbox label unchecks it before OK.
    host.tap("Also delete the triggers, conditions and actions that no other flow uses");
    host.tap("OK");
    assertNull(service.getFlow("Beta 2"));
    assertNotNull(service.getTrigger("Shortcut: Beta"));
    assertNotNull(service.getCondition("Flow enabled: Beta"));
    assertNotNull(service.getAction("Write to log: Beta"));
  }

  /**
   * A flow moves to a group created from the move dialog. Renaming the group renames it on the
   * flow. Deleting the group leaves the flow in no group and keeps the flow itself.
   */
  @Test
  public void moveToANewGroupRenameItAndDeleteIt() {
    AppHost host = AppHost.launchReady();
    Flow alpha = flow(host, "Alpha", null, false);

    host.tap("long:Alpha (disabled)");
    host.tap("Move to group");
    host.tap("New");
    type("Work");
    host.tap("OK");
    assertEquals("Work", alpha.getGroup());

    up(host);
    host.tap("long:Work");
    host.tap("Rename group");
    type("Job");
    host.tap("OK");
    assertEquals("Job", alpha.getGroup());

    up(host);
    host.tap("long:Job");
    host.tap("Delete group");
    assertTrue(host.texts().contains("Delete the group Job? Its flows move to no group."));
    host.tap("OK");
    assertNull(alpha.getGroup());
    assertNotNull(host.service().getFlow("Alpha"));

    // Moving back to a listed group, and the "no group" group has no delete entry.
    up(host);
    // The "No group" header's menu has no delete entry. Renaming it to "Home" puts its flows into
    // that group.
    host.tap("long:No group");
    assertFalse(host.texts().contains("Delete group"));
    host.tap("Rename group");
    type("Home");
    host.tap("OK");
    assertEquals("Home", alpha.getGroup());
    host.tap("long:Alpha (disabled)");
    host.tap("Move to group");
    host.tap("No group");
    assertNull(alpha.getGroup());
  }

  /**
   * Groups sort without regard to case, and names differing only in case form one group. "Alpha"
   * and "alpha" hold Two and Three, giving 2 children at index 0, and the null group comes last.
   */
  @Test
  public void groupsSortWithoutCaseNoGroupLastAndExpandedGroupsAreRemembered() {
    AppHost host = AppHost.launchReady();
    flow(host, "One", "beta", false);
    flow(host, "Two", "Alpha", false);
    flow(host, "Three", "alpha", false);
    FlowListAdapter adapter = host.top(FlowListActivity.class).flowListAdapter;
    assertEquals(Arrays.asList("Alpha", "beta", null), adapter.getGroups());
    assertEquals(2, adapter.getChildrenCount(0));

    // The user collapses "beta" and leaves the list for a flow; the list built anew when the
    // launcher brings the program back keeps it so.
    list(host).expandGroup(0);
    // Groups 0 and 2 are expanded directly on the view. Group 1 is collapsed through a header tap,
    // which toggles it, hence the check before tapping.
    list(host).expandGroup(2);
    up(host);
    if (list(host).isGroupExpanded(1)) {
      host.tap("beta");
    }
    host.tap("Two (disabled)");
    host.back();
    // A launcher intent to FlowListActivity builds a fresh list with a new adapter, so the
    // expanded state seen afterwards must have been remembered, not kept in the old adapter.
    host.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(host.app, FlowListActivity.class), null, -1);
    host.settle();
    assertTrue(list(host).getExpandableListAdapter() != adapter);
    assertTrue(list(host).isGroupExpanded(0));
    assertFalse(list(host).isGroupExpanded(1));
    assertTrue(list(host).isGroupExpanded(2));
  }

  @Test
  public void filterPanelShowsTheMatchingFlowsAndARenamedHiddenFlowLeavesIt() {
    AppHost host = AppHost.launchReady();
    flow(host, "Alpha", "Home", false);
    flow(host, "Beta", null, false);

    // The search key opens the filter panel.
    host.top().onSearchRequested();
    // "LPH" matches "Alpha" in spite of the case difference, and filters out "Beta".
    host.top().<TextView>findViewById(R.id.filter_edit_text).setText("LPH");
    host.settle();
    assertTrue(host.texts().contains("Alpha (disabled)"));
    assertFalse(host.texts().contains("Beta (disabled)"));

    host.tap("long:Alpha (disabled)");
    host.tap("Rename");
    type("Zeta");
    host.tap("OK");
    // After the rename the flow no longer matches the filter, so it leaves the filtered list.
    assertFalse(host.texts().contains("Zeta (disabled)"));

    host.tap("Clear");
    // Clear removes the filter panel along with its own button, and the full list returns.
    assertFalse(host.texts().contains("Clear"));
    // Both groups are back, with all their flows.
    assertTrue(host.texts().contains("Home"));
    assertTrue(host.texts().contains("5 flows"));
  }

  /**
   * A row lists its trigger, condition and action names. The last-run text is empty until the flow
   * has run, and is filled after the shortcut intent runs it.
   */
  @Test
  public void aRowShowsItsTriggerConditionAndActionNamesAndLastRun() {
    AppHost host = AppHost.launchReady();
    Flow alpha = flow(host, "Alpha", null, true);
    TextView name = AppHost.findText(host.top().getWindow().getDecorView(), "Alpha (disabled)");
    // The row is the name view's grandparent, and the last-run view is searched only within that
    // row.
    View row = (View) name.getParent().getParent();
    assertTrue(host.texts().contains("Triggers: Shortcut: Alpha"));
    assertTrue(host.texts().contains("Conditions: Flow enabled: Alpha"));
    assertTrue(host.texts().contains("Actions: Write to log: Alpha"));
    assertEquals("", row.<TextView>findViewById(R.id.last_execution_text_view).getText().toString());

    // The flow is enabled first so that the shortcut intent runs it.
    host.service().setFlowEnabled(alpha, true);
    // The launcher's shortcut of the trigger.
    host.startActivity(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT")
        .putExtra("name", "Alpha").setClass(host.app, ShortcutReceiverActivity.class), null, -1);
    host.settle();
    assertTrue(alpha.getLastExecutionStartTime() > 0);
    up(host);
    // Enabled, the row reads plain "Alpha", so it is looked up again under that label.
    row = (View) AppHost.findText(host.top().getWindow().getDecorView(), "Alpha").getParent().getParent();
    assertFalse(row.<TextView>findViewById(R.id.last_execution_text_view).getText().toString().isEmpty());
  }

  /**
   * "Send flows" on a group preselects that group's flows and shares a file. Importing that file
   * after Alpha is removed adds Alpha back with its group and trigger, and skips Beta, which still
   * exists.
   */
  @Test
  public void sendFlowsOfAGroupThenImportShowsAddedAndSkippedNames() {
    AppHost host = AppHost.launchReady();
    flow(host, "Alpha", "Home", false);
    flow(host, "Beta", "Home", false);

    host.tap("long:Home");
    host.tap("Send flows");
    // The group's flows come checked.
    assertTrue(((android.app.AlertDialog) AppHost.topDialog()).getListView().isItemChecked(0));
    host.tap("OK");
    // The last intent sent outside carries the send intent in EXTRA_INTENT, and that intent holds
    // the file's Uri as EXTRA_STREAM.
    Intent send = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertTrue(file.length() > 0);

    // Alpha is removed so the import meets one missing name and one existing name.
    host.service().removeFlow(host.service().getFlow("Alpha"), true);
    // Another app opens the file with the program.
    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(host.app, FlowImportActivity.class), null, -1);
    host.settle();
    String result = String.join("|", host.texts());
    assertTrue(result, result.contains("1 flows imported:\n- Alpha"));
    assertTrue(result, result.contains("1 flows skipped because a flow with the same name exists:\n- Beta"));
    assertEquals("Home", host.service().getFlow("Alpha").getGroup());
    assertNotNull(host.service().getTrigger("Shortcut: Alpha"));
  }
}
