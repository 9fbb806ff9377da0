/*
 * Drives the flow editor through the app's own UI. Flows are made with the FlowListTest helpers
 * and opened from the flow list, and touches are given in flow coordinates and mapped to screen
 * pixels with the view's current offset and scale. Nodes are addressed by their index in the
 * view's node list: 0 is the trigger container, followed by the nodes the flow was made with.
 * press and plus first select a node and then hit the buttons that appear around it at fixed
 * distances. The tests check the Flow model and the service's registries of triggers, actions and
 * conditions, and also per-flow zoom and the editor menu.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.action.WriteToLogAction;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.CompositeNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Building a flow in the flow editor, opened from the flow list. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FlowEditorTest {

  /** Starts the program with the flows made for a test and opens the first in the editor. */
  static AppHost open(String name, boolean condition, String... others) {
    AppHost host = AppHost.launchReady();
    // Every flow gets the same condition flag; with true each flow has a condition node between
    // its trigger container and its action.
    FlowListTest.flow(host, name, null, condition);
    for (String other : others) {
      FlowListTest.flow(host, other, null, condition);
    }
    // Returns to the flow list, where newly made flows are listed as disabled.
    FlowListTest.up(host);
    host.tap(name + " (disabled)");
    return host;
  }

  static FlowEditView view(AppHost host) {
    // Editor of whichever activity is on top; callers must already have the flow editor open.
    return (FlowEditView) host.top().findViewById(R.id.flow_edit_view);
  }

  static RectF bounds(AppHost host, int node) {
    return ((Node) view(host).getNodes().get(node)).getBounds();
  }

  /** Touches the editor at a point of the flow (in its units), or drags through several. */
  static void at(AppHost host, float... world) {
    FlowEditView view = view(host);
    // Drawing first brings the view's offset and scale up to date before they are used for the
    // mapping.
    host.draw();
    float[] xy = new float[world.length];
    for (int i = 0; i < world.length; i += 2) {
      // The array holds x,y pairs, each mapped as screen = (world + offset) * scale; with offset
      // 10 and scale 2, world x 50 becomes pixel 120. One pair is a tap, more pairs make a drag.
      xy[i] = (world[i] + view.getOffsetX()) * view.getScale();
      xy[i + 1] = (world[i + 1] + view.getOffsetY()) * view.getScale();
    }
    host.touch(view, xy);
  }

  /** Selects the node, then presses its list, edit or delete button. */
  public static void press(AppHost host, int node, String button) {
    // The bounds are read once, before the selecting touch, and all button positions are taken
    // from them.
    RectF b = bounds(host, node);
    at(host, b.centerX(), b.centerY());
    if (button.equals("list")) {
      // Buttons sit 40 units outside the node: list above it, edit to its left, delete to its
      // right; any other button name falls through to delete.
      at(host, b.centerX(), b.top - 40);
    } else if (button.equals("edit")) {
      at(host, b.left - 40, b.centerY());
    } else {
      at(host, b.right + 40, b.centerY());
    }
  }

  /** Selects the node and drops its "+" button at the point. */
  static void plus(AppHost host, int node, float x, float y) {
    RectF b = bounds(host, node);
    at(host, b.centerX(), b.centerY());
    // The drag starts 60 units below the node, where its "+" button appears, and ends at the drop
    // point.
    at(host, b.centerX(), b.bottom + 60, x, y);
  }

  static Flow flow(AppHost host) {
    return view(host).getFlow();
  }

  @Test
  public void triggerListChecksExistingTriggersAndMakesNewOnes() {
    AppHost host = open("Alpha", false);
    CompositeNode container = flow(host).getStartContainer();

    press(host, 0, "list");
    assertTrue(host.texts().contains("Select triggers"));
    // Rows carry a use count, and tapping toggles a check, so this unchecks the shortcut the flow
    // was made with and checks the timer instead.
    host.tap("Shortcut: Alpha\n[used 1 times]");
    host.tap("Periodic timer: every 5m\n[used 1 times]");
    host.tap("OK");
    assertEquals(Arrays.asList(host.service().getTrigger("Periodic timer: every 5m")), container.getItems());

    press(host, 0, "list");
    // A trigger made with New from the list is added to the container after the ones already
    // checked.
    host.tap("New");
    host.tap("Shortcut");
    assertEquals("Shortcut", host.top().<android.widget.Spinner>findViewById(R.id.type_spinner).getSelectedItem());
    host.top().<TextView>findViewById(R.id.title_edit_text).setText("Beta");
    host.tap("Save");
    assertEquals(2, container.getItems().size());
    assertSame(host.service().getTrigger("Shortcut: Beta"), container.getItems().get(1));
  }

  @Test
  public void actionListChoosesAnExistingActionOrANewOne() {
    AppHost host = open("Alpha", false, "Beta");
    ActionNode node = (ActionNode) view(host).getNodes().get(1);

    press(host, 1, "list");
    assertTrue(host.texts().contains("Select actions"));
    host.tap("Write to log: Beta\n[used 1 times]");
    host.tap("OK");
    assertSame(host.service().getAction("Write to log: Beta"), node.getAction());

    press(host, 1, "list");
    // Beta's action is now used by both flows, so its count reads 2; New then replaces the choice
    // with a freshly made Sleep action.
    host.tap("Write to log: Beta\n[used 2 times]");
    host.tap("New");
    host.tap("Sleep");
    host.tap("Save");
    assertSame(host.service().getAction("Sleep: 5s"), node.getAction());
  }

  @Test
  public void plusAddsAConditionNodeWhoseListChoosesAnExistingCondition() {
    AppHost host = open("Alpha", false);
    RectF action = bounds(host, 1);

    // Dropping "+" on empty space asks what kind of node to add and links the new node from the
    // source with a normal connection.
    plus(host, 1, action.centerX() + 200, action.bottom + 250);
    host.tap("Condition");
    assertTrue(host.texts().contains("Select a condition"));
    host.tap("Gleeo recording\n[used 1 times]");
    host.tap("OK");

    ConditionNode added = (ConditionNode) view(host).getNodes().get(2);
    assertSame(host.service().getCondition("Gleeo recording"), added.getCondition());
    Connection link = (Connection) ((Node) view(host).getNodes().get(1)).getLinks().get(0);
    assertSame(added, link.getTarget());
    assertEquals(ConnectionType.NORMAL, link.getKind());

    // A new action node starts as "do nothing" until one is chosen.
    plus(host, 2, action.centerX() - 200, action.bottom + 500);
    // From a condition the branch is asked first; choosing true makes a TRUE link.
    host.tap("true");
    host.tap("Action");
    host.tap("Cancel");
    ActionNode empty = (ActionNode) view(host).getNodes().get(3);
    assertTrue(empty.getAction() instanceof DoNothingAction);
    assertEquals(ConnectionType.TRUE, ((Connection) added.getLinks().get(0)).getKind());
  }

  @Test
  public void plusDroppedOnAnotherNodeLinksItTrueOrFalseFromACondition() {
    AppHost host = open("Alpha", true);
    Node condition = (Node) view(host).getNodes().get(1);
    Node action = (Node) view(host).getNodes().get(2);

    RectF target = action.getBounds();
    // Dropped onto an existing node, "+" links to it instead of adding a node; from a condition,
    // the branch dialog makes the link FALSE, appended after the existing one.
    plus(host, 1, target.centerX(), target.centerY());
    assertTrue(host.texts().contains("Select the branch"));
    host.tap("false");
    assertEquals(2, condition.getLinks().size());
    assertEquals(ConnectionType.FALSE, ((Connection) condition.getLinks().get(1)).getKind());
    assertSame(action, ((Connection) condition.getLinks().get(1)).getTarget());

    // From the trigger container no branch is asked, and the link is NORMAL.
    plus(host, 0, target.centerX(), target.centerY());
    Connection fromTrigger = (Connection) flow(host).getStartContainer().getLinks().get(1);
    assertSame(action, fromTrigger.getTarget());
    assertEquals(ConnectionType.NORMAL, fromTrigger.getKind());
  }

  @Test
  public void listRowMenuDeletesNamingTheFlowsThatUseIt() {
    AppHost host = open("Alpha", true, "Beta");
    ActionManagerService service = host.service();
    // Walks Beta's flow from its start through the condition to the action node and points that
    // node at Alpha's action, so the delete message names both flows with one use each.
    ActionNode betaNode = (ActionNode) ((Connection) ((Node) ((Connection) service.getFlow("Beta").getStartContainer()
        .getLinks().get(0)).getTarget()).getLinks().get(0)).getTarget();
    betaNode.setAction(service.getAction("Write to log: Alpha"));

    press(host, 2, "list");
    host.tap("long:Write to log: Alpha\n[used 2 times]");
    host.tap("Delete");
    assertTrue(host.texts().contains(
        "The action Write to log: Alpha is used by these flows: Alpha [1], Beta [1]. Delete it from all of them?"));
    // The first OK confirms the deletion and the second closes the list; nodes that used the
    // deleted action fall back to do nothing.
    host.tap("OK");
    assertNull(service.getAction("Write to log: Alpha"));
    host.tap("OK");
    assertTrue(((ActionNode) view(host).getNodes().get(2)).getAction() instanceof DoNothingAction);

    press(host, 1, "list");
    host.tap("long:Flow enabled: Beta\n[used 1 times]");
    host.tap("Delete");
    assertTrue(host.texts().contains(
        "The condition Flow enabled: Beta is used by these flows: Beta [1]. Delete it from all of them?"));
    host.tap("OK");
    assertNull(service.getCondition("Flow enabled: Beta"));
    // Deleting Beta's condition leaves Alpha's condition node as it was.
    assertSame(service.getCondition("Flow enabled: Alpha"), ((ConditionNode) view(host).getNodes().get(1)).getCondition());
  }

  @Test
  public void listRowMenuEditsOrCopiesTheItemForTheNode() {
    AppHost host = open("Alpha", false, "Beta");
    Action beta = host.service().getAction("Write to log: Beta");
    ActionNode node = (ActionNode) view(host).getNodes().get(1);

    press(host, 1, "list");
    host.tap("long:Write to log: Beta\n[used 1 times]");
    // Copy opens the editor on a copy, so saving gives the node a new action and leaves Beta's
    // text unchanged.
    host.tap("Copy");
    host.top().<TextView>findViewById(R.id.text_edit_text).setText("copied");
    host.tap("Save");
    assertEquals("Write to log: copied", node.getAction().getDisplayText());
    assertNotSame(beta, node.getAction());
    assertEquals("Beta ran by {trigger}", ((WriteToLogAction) beta).getText());

    press(host, 1, "list");
    host.tap("long:Write to log: Beta\n[used 1 times]");
    host.tap("Edit");
    assertEquals("Beta ran by {trigger}", host.top().<TextView>findViewById(R.id.text_edit_text).getText().toString());
    host.tap("Save");
    // Saved, the edited action replaces the one that Beta's flow uses, and the node takes it.
    ActionNode betaNode = (ActionNode) ((Connection) host.service().getFlow("Beta").getStartContainer().getLinks().get(0)).getTarget();
    assertSame(betaNode.getAction(), node.getAction());
    assertEquals("Write to log: Beta ran by {trigger}", node.getAction().getDisplayText());
  }

  @Test
  public void editButtonOpensTheEditorAndItsResultComesBackIntoTheNode() {
    AppHost host = open("Alpha", false);
    ActionNode node = (ActionNode) view(host).getNodes().get(1);

    // The edit button opens the editor of the node's own item; saving registers the changed action
    // with the service and puts it into the node.
    press(host, 1, "edit");
    TextView text = host.top().findViewById(R.id.text_edit_text);
    assertEquals("Alpha ran by {trigger}", text.getText().toString());
    text.setText("changed");
    host.tap("Save");
    assertEquals("Write to log: changed", node.getAction().getDisplayText());
    assertSame(host.service().getAction("Write to log: changed"), node.getAction());

    // With two triggers the user first picks the one to edit.
    flow(host).getStartContainer().addItem(host.service().getTrigger("Periodic timer: every 5m"));
    press(host, 0, "edit");
    host.tap("Periodic timer: every 5m");
    assertEquals("Periodic timer: every 5m", host.top().<TextView>findViewById(R.id.name_edit_text).getText().toString());
    host.tap("Cancel");
    // Cancelling the editor leaves both triggers in place.
    assertEquals(2, flow(host).getStartContainer().getItems().size());
  }

  @Test
  public void deleteButtonRemovesANodeOrAConnection() {
    AppHost host = open("Alpha", true);
    Node condition = (Node) view(host).getNodes().get(1);
    RectF from = bounds(host, 0);
    RectF to = condition.getBounds();

    // The connection from the triggers to the condition.
    at(host, from.centerX(), (from.bottom + to.top) / 2);
    // Its delete button sits on its label point.
    android.graphics.PointF label = ((Connection) flow(host).getStartContainer().getLinks().get(0)).getPathState().labelPoint;
    at(host, label.x, label.y);
    assertTrue(host.texts().contains("Remove the selected element from the flow?"));
    host.tap("OK");
    assertTrue(flow(host).getStartContainer().getLinks().isEmpty());
    host.tap("Close");

    // Deleting the condition node leaves only the trigger container and the action node.
    press(host, 1, "delete");
    host.tap("OK");
    assertFalse(view(host).getNodes().contains(condition));
    assertEquals(2, view(host).getNodes().size());
  }

  @Test
  public void headerTapRenamesTheFlow() {
    AppHost host = open("Alpha", false, "Beta");
    // A touch at pixel 100,10, near the top edge, hits the header and opens the rename dialog; the
    // name Beta is taken by the other flow, so after two OKs the name is asked again and Gamma is
    // accepted.
    host.touch(view(host), 100, 10);
    FlowListTest.type("Beta");
    host.tap("OK");
    host.tap("OK");
    FlowListTest.type("Gamma");
    host.tap("OK");
    assertEquals("Gamma", flow(host).getDisplayText());
    // The service finds the flow under its new name and returns the same object.
    assertSame(flow(host), host.service().getFlow("Gamma"));
  }

  @Test
  public void zoomPanAndResetAreKeptPerFlow() {
    AppHost host = open("Alpha", false, "Beta");
    FlowEditView view = view(host);
    host.draw();
    // The offsets after the first draw are those of the fitted view, which Reset zoom must
    // restore.
    float fitX = view.getOffsetX();
    float fitY = view.getOffsetY();

    // Spreading two fingers from 200 to 600 pixels apart around 240,700 triples the span, so the
    // scale ends well above 1.5.
    pinch(host, view, 240, 700, 200, 600);
    assertTrue(view.getScale() > 1.5f);
    float scale = view.getScale();
    // A one-finger drag pans the view and changes the offsets.
    host.touch(view, 460, 780, 300, 650);
    float x = view.getOffsetX();
    float y = view.getOffsetY();
    assertNotEquals(fitX, x, 1);

    host.back();
    FlowListTest.up(host);
    host.tap("Beta (disabled)");
    host.draw();
    // Beta was never zoomed, so it opens at scale 1, while Alpha reopens with the scale and
    // offsets it had.
    assertEquals(1f, view(host).getScale(), 0.01);
    host.back();
    FlowListTest.up(host);
    host.tap("Alpha (disabled)");
    host.draw();
    assertEquals(scale, view(host).getScale(), 0.01);
    assertEquals(x, view(host).getOffsetX(), 0.01);
    assertEquals(y, view(host).getOffsetY(), 0.01);

    host.tap("Reset zoom");
    host.draw();
    assertEquals(1f, view(host).getScale(), 0.01);
    assertEquals(fitX, view(host).getOffsetX(), 0.01);
    assertEquals(fitY, view(host).getOffsetY(), 0.01);
  }

  /** Two fingers on the view move apart from one span to another around a centre. */
  static void pinch(AppHost host, FlowEditView view, float cx, float cy, float fromSpan, float toSpan) {
    host.draw();
    long t = 0;
    // The sequence follows a real pinch: first finger down, second finger down with pointer index
    // 1 shifted into the action, ten moves, then the second and first fingers up, each event 10 ms
    // after the last.
    view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
    view.dispatchTouchEvent(fingers(t += 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
    for (int i = 1; i <= 10; i++) {
      // The span grows linearly; with spans 200 and 600, step 5 gives 200 + 400 * 5 / 10 = 400.
      view.dispatchTouchEvent(fingers(t += 10, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
    }
    view.dispatchTouchEvent(fingers(t += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
    view.dispatchTouchEvent(fingers(t + 10, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    host.settle();
  }

  private static MotionEvent fingers(long time, int action, int count, float cx, float cy, float span) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      // The fingers lie on a horizontal line, span/2 on either side of the centre; centre 240 and
      // span 200 give x 140 and 340.
      coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
      coords[i].y = cy;
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    // Down time 0, no meta or button state, precision 1 on both axes, and device, edge flags,
    // source and flags all 0.
    return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void menuEnablesExecutesSendsAndOpensTheFlowsLog() {
    AppHost host = open("Alpha", false);
    Flow alpha = flow(host);
    Menu menu = new RoboMenu(host.top());
    host.top().onCreateOptionsMenu(menu);
    host.top().onPrepareOptionsMenu(menu);
    // Menu item ids count up from Menu.FIRST; for this disabled flow the item at offset 6 is
    // disabled and the one at offset 1 is hidden.
    assertFalse(menu.findItem(Menu.FIRST + 6).isEnabled());
    assertFalse(menu.findItem(Menu.FIRST + 1).isVisible());

    host.tap("Enable flow");
    assertTrue(alpha.isEnabled());
    host.tap("Disable flow");
    assertFalse(alpha.isEnabled());

    host.tap("Execute");
    // Execute runs the flow at once, so its log action writes its text with the trigger shown as
    // Manual.
    assertTrue(String.join("\n", host.service().getMessageLog()).contains("Alpha ran by Manual"));

    host.tap("Send flow");
    // The newest intent sent outside the app carries the send intent under EXTRA_INTENT, with the
    // flow name as subject.
    Intent send = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Alpha", send.getStringExtra(Intent.EXTRA_SUBJECT));

    host.tap("Log");
    // Log opens the log filtered to the flow's name in brackets.
    assertEquals("[Alpha]", host.top().getIntent().getStringExtra("filtertext"));
  }

  @Test
  public void aMissingFlowClosesWithItsToast() {
    AppHost host = AppHost.launchReady();
    // Asking the editor for an unknown flow name closes it with a toast, leaving the flow list on
    // top.
    host.startActivity(new Intent(host.app, FlowActivity.class).putExtra("flow.name", "Gone"), null, -1);
    host.settle();
    assertTrue(host.top() instanceof FlowListActivity);
    assertEquals("Flow Gone not found", ShadowToast.getTextOfLatestToast());
  }
}
