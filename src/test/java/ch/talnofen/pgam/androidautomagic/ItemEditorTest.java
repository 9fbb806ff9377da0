/*
 * Tests the trigger, condition and action editors opened from the flow editor through
 * FlowEditorTest's helpers. Nodes are addressed by their index in the editor view's node list. The
 * tests cover default names, what Back does under the "back_behavior" preference, names taken by
 * other items, editing a copy of an item several flows share, and the variable picker.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.WriteToLogAction;
import ch.talnofen.pgam.androidautomagic.condition.FlowCondition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.trigger.NamedVariable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trigger, condition and action editors, opened from the flow editor. */
@RunWith(RobolectricTestRunner.class)
public class ItemEditorTest {

  /**
   * Indexes the editor view's node list in the view's own order.
   */
  static Node node(AppHost host, int index) {
    return (Node) FlowEditorTest.view(host).getNodes().get(index);
  }

  static Action action(AppHost host) {
    // Index 1 is the action node in flows opened without a condition, which is how these tests
    // call it.
    return action(host, 1);
  }

  static Action action(AppHost host, int index) {
    return ((ActionNode) node(host, index)).getAction();
  }

  static void set(AppHost host, int id, String text) {
    host.top().<TextView>findViewById(id).setText(text);
  }

  static String text(AppHost host, int id) {
    return host.top().<TextView>findViewById(id).getText().toString();
  }

  /** Beta's flow uses Alpha's action and trigger too. */
  static void share(AppHost host) {
    // Beta's first link from its start container leads straight to its action node. That node is
    // pointed at Alpha's action, and Beta's trigger list becomes Alpha's trigger alone, so both
    // flows share both items.
    ActionManagerService service = host.service();
    Flow beta = service.getFlow("Beta");
    Node betaAction = ((Connection) beta.getStartContainer().getLinks().get(0)).getTarget();
    ((ActionNode) betaAction).setAction(service.getAction("Write to log: Alpha"));
    // Clearing first leaves Beta with only Alpha's trigger.
    beta.getStartContainer().clearItems();
    beta.getStartContainer().addItem(service.getTrigger("Shortcut: Alpha"));
  }

  /**
   * A new condition takes the pane and default name of the chosen type. While the default name is
   * on, the name follows the flow name field and cannot be edited. Turning it off keeps a typed
   * name even when the flow name changes.
   */
  @Test
  public void newConditionTakesItsTypesDefaultNameOrItsOwn() {
    AppHost host = FlowEditorTest.open("Alpha", false);
    FlowEditorTest.plus(host, 1, 300, 700);
    host.tap("Condition");
    host.tap("New");
    host.tap("Flow Enabled");
    assertEquals("Flow Enabled", host.top().<android.widget.Spinner>findViewById(R.id.type_spinner).getSelectedItem());

    // Another type brings its own pane and default name.
    android.widget.Spinner type = host.top().findViewById(R.id.type_spinner);
    // Switching to another type removes the flow name field, and switching back brings a new one,
    // so its text is set only after the switch.
    type.setSelection(((android.widget.ArrayAdapter<String>) type.getAdapter()).getPosition("Confirmation Dialog"));
    host.settle();
    assertEquals(null, host.top().findViewById(R.id.flow_name_edit_text));
    type.setSelection(((android.widget.ArrayAdapter<String>) type.getAdapter()).getPosition("Flow Enabled"));
    host.settle();
    set(host, R.id.flow_name_edit_text, "Alpha");
    assertEquals("Flow enabled: Alpha", text(host, R.id.name_edit_text));
    // The name field stays disabled as long as the default name is used.
    assertFalse(host.top().findViewById(R.id.name_edit_text).isEnabled());
    // This tap turns the default name off, so the name field becomes editable.
    host.tap("Default name");
    set(host, R.id.name_edit_text, "Alpha is on");
    set(host, R.id.flow_name_edit_text, "Beta");
    assertEquals("Alpha is on", text(host, R.id.name_edit_text));
    host.tap("Save");

    FlowCondition saved = (FlowCondition) host.service().getCondition("Alpha is on");
    assertEquals("Beta", saved.getFlowName());
    assertFalse(saved.isUseDefaultName());
    assertSame(saved, ((ConditionNode) node(host, 2)).getCondition());
  }

  /**
   * With "back_behavior" unset, Back asks: Cancel stays in the editor, No discards, Yes saves.
   * "SAVE" saves without asking, and "CANCEL" discards without asking.
   */
  @Test
  public void backSavesCancelsOrAsksAsThePreferenceSays() {
    AppHost host = FlowEditorTest.open("Alpha", false);

    // Unset, Back asks: Cancel stays, No leaves the action as it was, Yes saves.
    FlowEditorTest.press(host, 1, "edit");
    set(host, R.id.text_edit_text, "one");
    host.back();
    assertTrue(host.texts().contains("Save the changes?"));
    host.tap("Cancel");
    assertTrue(host.top() instanceof ActionActivity);
    host.back();
    host.tap("No");
    // After No the display text is still the one flow() gave, so the edit was discarded.
    assertEquals("Write to log: Alpha", action(host).getDisplayText());
    FlowEditorTest.press(host, 1, "edit");
    set(host, R.id.text_edit_text, "one");
    host.back();
    host.tap("Yes");
    // After Yes the default display text follows the new log text, "Write to log: one".
    assertEquals("Write to log: one", action(host).getDisplayText());

    // commit writes the preference at once, so the next editor reads "SAVE".
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("back_behavior", "SAVE").commit();
    FlowEditorTest.press(host, 1, "edit");
    set(host, R.id.text_edit_text, "two");
    host.back();
    assertEquals("two", ((WriteToLogAction) action(host)).getText());

    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("back_behavior", "CANCEL").commit();
    FlowEditorTest.press(host, 1, "edit");
    set(host, R.id.text_edit_text, "three");
    host.back();
    assertTrue(host.top() instanceof FlowActivity);
    // Under "CANCEL" the text is still "two" from the earlier save.
    assertEquals("two", ((WriteToLogAction) action(host)).getText());
  }

  /**
   * Saving an action under another action's name asks whether to use the existing one. Cancel
   * stays in the editor, while OK points the node at Beta's action and leaves Alpha's action
   * registered as it was. With a trigger title that collides, OK leaves the start holding Alpha's
   * trigger followed by Beta's.
   */
  @Test
  public void aTakenNameOffersTheItemThatHasIt() {
    AppHost host = FlowEditorTest.open("Alpha", false, "Beta");
    Action alpha = action(host);

    FlowEditorTest.press(host, 1, "edit");
    host.tap("Default name");
    set(host, R.id.name_edit_text, "Write to log: Beta");
    host.tap("Save");
    assertTrue(host.texts().contains("An action with this name already exists. Use the existing action?"));
    host.tap("Cancel");
    assertTrue(host.top() instanceof ActionActivity);
    host.tap("Save");
    host.tap("OK");
    assertSame(host.service().getAction("Write to log: Beta"), action(host));
    assertSame(alpha, host.service().getAction("Write to log: Alpha"));

    FlowEditorTest.press(host, 0, "edit");
    set(host, R.id.title_edit_text, "Beta");
    host.tap("Save");
    assertTrue(host.texts().contains("A trigger with this name already exists. Use the existing trigger?"));
    host.tap("OK");
    assertEquals(Arrays.asList(host.service().getTrigger("Shortcut: Alpha"), host.service().getTrigger("Shortcut: Beta")),
        FlowEditorTest.flow(host).getStartContainer().getItems());
  }

  /**
   * For an item two flows share, tapping the notice lists both flows, and Yes edits a copy.
   * Alpha's node gets the new item, while Beta keeps the shared one unchanged.
   */
  @Test
  public void anItemThatSeveralFlowsUseOffersToEditACopy() {
    AppHost host = FlowEditorTest.open("Alpha", false, "Beta");
    share(host);
    ActionManagerService service = host.service();
    Action shared = action(host);

    FlowEditorTest.press(host, 1, "edit");
    host.tap("This action is used by 2 flows. Changes apply to all of them.");
    assertTrue(String.join("|", host.texts()).contains("This action is used by these flows:\n-Alpha\n-Beta"));
    host.tap("Yes");
    set(host, R.id.text_edit_text, "mine");
    host.tap("Save");
    assertEquals("Write to log: mine", action(host).getDisplayText());
    // Beta's node still holds the very same action object, and its text is unchanged.
    assertSame(shared, ((ActionNode) ((Connection) service.getFlow("Beta").getStartContainer().getLinks().get(0)).getTarget()).getAction());
    assertEquals("Alpha ran by {trigger}", ((WriteToLogAction) shared).getText());

    NamedVariable sharedTrigger = (NamedVariable) service.getTrigger("Shortcut: Alpha");
    FlowEditorTest.press(host, 0, "edit");
    host.tap("This trigger is used by 2 flows. Changes apply to all of them.");
    host.tap("Yes");
    set(host, R.id.title_edit_text, "Mine");
    host.tap("Save");
    assertEquals(Arrays.asList(service.getTrigger("Shortcut: Mine")), FlowEditorTest.flow(host).getStartContainer().getItems());
    assertEquals(Arrays.asList(sharedTrigger), service.getFlow("Beta").getStartContainer().getItems());
    // The shared trigger keeps its title, so the new title went only to Alpha's copy.
    assertEquals("Alpha", sharedTrigger.getTitle());
  }

  /**
   * By default the picker lists only variables available at the node, such as {trigger}. Tapping
   * "Only available variables" switches the filter off, so others appear.
   */
  @Test
  public void pickVariableListsTheVariablesAvailableAtTheNode() {
    AppHost host = FlowEditorTest.open("Alpha", true);
    FlowEditorTest.press(host, 2, "edit");
    host.tap("Pick variable");
    assertTrue(host.texts().contains("{trigger}"));
    assertFalse(host.texts().contains("{location,locationformat}"));
    host.tap("Only available variables");
    assertTrue(host.texts().contains("{location,locationformat}"));
  }
}
