/*
 * Runs conditions through the app from end to end. flow() builds a flow whose start links to one
 * condition node; its TRUE branch toasts "T" and its FALSE branch "F", each followed by a suffix
 * that can hold placeholders, so the latest toast shows the result. Conditions are made in
 * ConditionActivity and checked by reload, which compares their XML before and after a service
 * restart and again after a resave in the editor. They run through FlowActivity's Execute, a
 * direct flow.execute or a faked proximity alert. Time comes from Robolectric's SystemClock and
 * location from the LocationManager shadow's last known fix.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Xml;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.AskUserActivity;
import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.FlowListActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.action.NotificationScreenAction;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.io.StringWriter;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
// The trigger time that a flow run gets comes from Robolectric's clock.
@Config(instrumentedPackages = "ch.talnofen.pgam.androidautomagic.execution")
public class ConditionsTest {

  private AppHost host;

  @Before
  public void start() {
    // Each test gets a fresh, ready host, so conditions, flows and toasts don't carry over.
    host = AppHost.launchReady();
  }

  @Test
  public void timeRangeAcrossMidnightOnChosenWeekdays() throws Exception {
    ConditionActivity editor = editor(TimeRangeCondition.class);
    // A window from 22:00 to 06:00 crosses midnight.
    time(editor, R.id.from_time_picker, 22, 0);
    time(editor, R.id.to_time_picker, 6, 0);
    // Tuesday is switched off, so Tuesday's window, which runs into Wednesday morning, is off too.
    check(editor, R.id.tue_check_box, false);
    host.tap("Save");
    TimeRangeCondition condition = (TimeRangeCondition) reload(flow("Night", only(TimeRangeCondition.class), null, ""));
    // The hours survive both the XML round trip and the resave in reload.
    assertEquals(22, condition.getHourFrom());
    assertEquals(6, condition.getHourTo());

    at(2024, Calendar.JANUARY, 2, 3, 0); // Tuesday 03:00 lies in Monday's window
    execute("Night");
    assertEquals("T", ShadowToast.getTextOfLatestToast());
    at(2024, Calendar.JANUARY, 3, 3, 0); // Wednesday 03:00 lies in Tuesday's, which is off
    execute("Night");
    assertEquals("F", ShadowToast.getTextOfLatestToast());
    // Wednesday 22:30 opens Wednesday's own window, which is on.
    at(2024, Calendar.JANUARY, 3, 22, 30);
    execute("Night");
    assertEquals("T", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void locationEntersAndExitsFromTheLastKnownFix() throws Exception {
    // The last fix sits at the reference point 47.0, 8.0 with 10 m accuracy.
    fix(0, 10);
    ConditionActivity editor = editor(LocationCondition.class);
    // The editor fills in its coordinates from the last known fix.
    assertEquals("47.0,8.0", text(editor, R.id.latitude_longitude_edit_text));
    ((EditText) editor.findViewById(R.id.location_name_edit_text)).setText("Home");
    check(editor, R.id.entering_check_box, true);
    check(editor, R.id.exiting_check_box, true);
    host.tap("Save");
    // The placeholders in the suffix are filled from what the condition sets, so the toast shows
    // which edge it saw and the location's name.
    Condition condition = reload(flow("Home", only(LocationCondition.class), null, " {entering} {exiting} {location_name}"));
    // The display text names both edges, the location and a 100 m radius that the test never set.
    assertEquals("Location: entering, exiting Home radius 100m", condition.getDisplayText());

    execute("Home");
    // The first run is inside, so it reports entering.
    assertEquals("T true false Home", ShadowToast.getTextOfLatestToast());
    execute("Home");
    // The phone is still inside, so nothing changed and the condition is false.
    assertEquals("F false false Home", ShadowToast.getTextOfLatestToast());
    fix(1000, 10);
    execute("Home");
    // After moving 1000 m north the phone has left, so exiting is reported.
    assertEquals("T false true Home", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void locationRules() throws Exception {
    // The boundary widens by the fix's accuracy: once on the first run, twice while inside, half
    // while outside.
    LocationCondition entering = location("entering", true, false, false, false);
    Flow flow = flow("Entering", entering, null, "");
    // Worked example for radius 100 and accuracy 20: on the first run the boundary is 100 + 20 =
    // 120, so 117 m is inside and counts as entering.
    assertEquals("T", run(flow, 117, 20));
    // While inside, the boundary is 100 + 2 * 20 = 140; 133 m is still inside, so there is no
    // change.
    assertEquals("F", run(flow, 133, 20));
    // 167 m passes 140, which is an exit, and this condition reports entering alone.
    assertEquals("F", run(flow, 167, 20));
    // While outside, the boundary shrinks to 100 + 20 / 2 = 110, so 117 m is still outside.
    assertEquals("F", run(flow, 117, 20));
    // Back at 0 m the phone is inside again, which is an entering.
    assertEquals("T", run(flow, 0, 20));

    LocationCondition exiting = location("exiting", false, true, false, false);
    flow = flow("Exiting", exiting, null, "");
    // The first run starts inside, which this exiting-only condition doesn't report.
    assertEquals("F", run(flow, 0, 20));
    assertEquals("F", run(flow, 133, 20));
    // 167 m is past the 140 m inside boundary, so the phone has left.
    assertEquals("T", run(flow, 167, 20));

    // Ignoring the initial state, the first run only notes where the phone is.
    LocationCondition ignoring = location("ignoring", true, true, false, true);
    flow = flow("Ignoring", ignoring, null, "");
    // The phone is inside on the first run, but with the initial state ignored that is no
    // entering.
    assertEquals("F", run(flow, 0, 10));
    // At 1000 m the phone has left, and at 0 m it has come back; both edges are reported.
    assertEquals("T", run(flow, 1000, 10));
    assertEquals("T", run(flow, 0, 10));
    LocationCondition inside = location("inside", false, false, true, true);
    flow = flow("Inside", inside, null, "");
    // An inside condition is true on the first run even with the initial state ignored, and stays
    // true while the phone stays put.
    assertEquals("T", run(flow, 0, 10));
    assertEquals("T", run(flow, 0, 10));
    // At 1000 m the phone is outside, so the condition is false.
    assertEquals("F", run(flow, 1000, 10));

    // A location in the flow's variables, here a location trigger's, comes before the last fix.
    LocationTrigger trigger = locationTrigger();
    flow = flow("Arrived", location("arrived", false, false, true, false), trigger, "");
    // The last fix is 1000 m away, yet the condition sees the phone inside, so it used the
    // location the trigger put into the flow's variables.
    fix(1000, 10);
    alert(trigger, true);
    assertEquals("T", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void locationEnteringReadsWhatTheLocationTriggerSet() throws Exception {
    // Picks the exiting choice, so the condition is true on an exit.
    ConditionActivity editor = editor(LocationEnteringCondition.class);
    ((RadioButton) editor.findViewById(R.id.exiting_radio_button)).setChecked(true);
    host.tap("Save");
    LocationTrigger trigger = locationTrigger();
    Condition condition = reload(flow("Left", only(LocationEnteringCondition.class), trigger, ""));
    assertEquals("Location exited", condition.getDisplayText());

    // reload restarted the service, so the trigger is fetched again by its display text.
    trigger = (LocationTrigger) host.service().getTrigger(trigger.getDisplayText());
    // An exit alert makes "Location exited" true; an entering alert makes it false.
    alert(trigger, false);
    assertEquals("T", ShadowToast.getTextOfLatestToast());
    alert(trigger, true);
    assertEquals("F", ShadowToast.getTextOfLatestToast());
    // Run by hand, the flow has no such variables.
    execute("Left");
    assertEquals("F", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void confirmationDialogAsksQuestionsInTurn() throws Exception {
    ConditionActivity editor = editor(AskUserCondition.class);
    ((EditText) editor.findViewById(R.id.question_edit_text)).setText("Leave now?");
    host.tap("Save");
    reload(flow("Ask", only(AskUserCondition.class), null, " Leave now?"));
    execute("Ask");
    // The run waits on a dialog that shows the question.
    assertTrue(host.texts().contains("Leave now?"));
    host.tap("Yes");
    // Yes makes the condition true, and the asking activity closes.
    assertEquals("T Leave now?", ShadowToast.getTextOfLatestToast());
    assertFalse(host.top() instanceof AskUserActivity);

    // Two flows of one trigger ask at once: the questions come one after the other.
    AskUserCondition second = new AskUserCondition();
    // The second question is added straight to the service, not through the editor.
    second.setQuestion("Really?");
    second.setDisplayText("second question");
    host.service().addCondition(second);
    LocationTrigger trigger = locationTrigger();
    flow("Again", second, trigger, " Really?");
    // The trigger also starts "Ask", so one alert runs both flows.
    host.service().getFlow("Ask").getStartContainer().addItem(trigger);
    alert(trigger, true);
    // Which question shows first isn't fixed, so the test reads it from the screen.
    String first = host.texts().contains("Leave now?") ? "Leave now?" : "Really?";
    host.tap("Yes");
    assertEquals("T " + first, ShadowToast.getTextOfLatestToast());
    String then = first.equals("Really?") ? "Leave now?" : "Really?";
    // The other question follows once the first is answered.
    assertTrue(host.texts().contains(then));
    host.tap("No");
    assertEquals("F " + then, ShadowToast.getTextOfLatestToast());
    // With both questions answered, no dialog or asking activity is left.
    assertNull(AppHost.topDialog());
    assertFalse(host.top() instanceof AskUserActivity);
  }

  @Test
  public void flowEnabledFollowsTheNamedFlowAndItsRename() throws Exception {
    // A flow named "Alpha" for the condition to point at; its own condition doesn't matter here.
    flow("Alpha", host.service().getSpecialCondition(), null, "");
    editor(FlowCondition.class);
    // "..." opens the picker of flow names.
    host.tap("...");
    host.tap("Alpha");
    host.tap("Save");
    reload(flow("Check", only(FlowCondition.class), null, ""));

    execute("Check");
    assertEquals("T", ShadowToast.getTextOfLatestToast());
    // A long tap on the entry in the flow list opens its menu.
    host.tap("long:Alpha");
    host.tap("Disable");
    execute("Check");
    assertEquals("F", ShadowToast.getTextOfLatestToast());

    // The list marks a disabled flow in its name.
    host.tap("long:Alpha (disabled)");
    host.tap("Rename");
    ((EditText) AppHost.findText(AppHost.topDialog().getWindow().getDecorView(), "Alpha")).setText("Beta");
    host.tap("OK");
    // After the rename, the condition names "Beta" and its display text follows.
    FlowCondition renamed = (FlowCondition) only(FlowCondition.class);
    assertEquals("Beta", renamed.getFlowName());
    assertEquals("Flow enabled: Beta", renamed.getDisplayText());
    host.tap("long:Beta (disabled)");
    // Enabling "Beta" makes the condition true again, so it tracks the flow under its new name.
    host.tap("Enable");
    execute("Check");
    assertEquals("T", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void doNothingIsAlwaysTrue() throws Exception {
    flow("Plain", host.service().getSpecialCondition(), null, "");
    // The restart reloads the saved flows, and the loaded flow still lists the special condition
    // among those it uses.
    restart();
    Flow flow = host.service().getFlow("Plain");
    assertTrue(flow.getConditionsUsed().contains(host.service().getSpecialCondition()));
    execute("Plain");
    assertEquals("T", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void editorExecuteShowsTrueFalseOrTheError() {
    ConditionActivity editor = editor(TimeRangeCondition.class);
    // From 00:00 to 00:00, with the weekdays as the editor starts them, the editor reports true.
    time(editor, R.id.from_time_picker, 0, 0);
    time(editor, R.id.to_time_picker, 0, 0);
    host.tap("Execute");
    assertEquals("The condition returned true", ShadowToast.getTextOfLatestToast());
    // With every weekday off, no window is active.
    for (int id : new int[] {R.id.mon_check_box, R.id.tue_check_box, R.id.wed_check_box, R.id.thu_check_box,
        R.id.fri_check_box, R.id.sat_check_box, R.id.sun_check_box}) {
      check(editor, id, false);
    }
    host.tap("Execute");
    assertEquals("The condition returned false", ShadowToast.getTextOfLatestToast());

    // The type switches to Location; no fix has been set in this test, so the condition fails and
    // the editor shows the error.
    Spinner type = (Spinner) editor.findViewById(R.id.type_spinner);
    for (int i = 0; i < type.getCount(); i++) {
      if ("Location".equals(type.getItemAtPosition(i))) {
        type.setSelection(i);
      }
    }
    // settle lets the editor swap in the Location layout before Execute.
    host.settle();
    host.tap("Execute");
    assertEquals("The condition failed: Could not determine location", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void timeRangeWindowEdges() {
    // Weekdays run Monday first and Sunday last; here Monday and Sunday are on.
    boolean[] weekdays = {true, false, false, false, false, false, true};
    long monday = millis(2024, Calendar.JANUARY, 1, 8, 0);
    // 08:00 is the window's first minute and counts.
    assertTrue(TimeRangeCondition.isActiveAt(monday, weekdays, 8, 0, 17, 0));
    // 17:00 ends the window and lies outside it.
    assertFalse(TimeRangeCondition.isActiveAt(monday + 9 * 3600000L, weekdays, 8, 0, 17, 0));
    // 07:59 is one minute early.
    assertFalse(TimeRangeCondition.isActiveAt(monday - 60000L, weekdays, 8, 0, 17, 0));
    // A "to" of 00:00 ends the day.
    assertTrue(TimeRangeCondition.isActiveAt(monday + 15 * 3600000L, weekdays, 8, 0, 0, 0));
    // Monday 03:00 lies in Sunday's 22:00 - 06:00 window, not in Monday's.
    assertTrue(TimeRangeCondition.isActiveAt(monday - 5 * 3600000L, new boolean[] {false, false, false, false, false, false, true}, 22, 0, 6, 0));
    // Monday is on, but its own 22:00 window hasn't begun at 03:00.
    assertFalse(TimeRangeCondition.isActiveAt(monday - 5 * 3600000L, new boolean[] {true, false, false, false, false, false, false}, 22, 0, 6, 0));
  }

  // --- helpers ---

  /** Opens the condition editor with the type chosen, as the flow editor's new-condition dialog does. */
  private ConditionActivity editor(Class<? extends Condition> type) {
    // The extra preselectedConditionType picks the condition type by class name.
    host.top().startActivityForResult(
        new Intent(host.app, ConditionActivity.class).putExtra("preselectedConditionType", type.getName()), 1);
    host.settle();
    return host.top(ConditionActivity.class);
  }

  /** Reopens the editor on the condition, as the flow editor's edit button does, and saves it unchanged. */
  private Condition resave(Condition condition) {
    // The condition is found by its display text, passed as "condition.name".
    host.top().startActivityForResult(
        new Intent(host.app, ConditionActivity.class).putExtra("condition.name", condition.getDisplayText()), 1);
    host.settle();
    host.tap("Save");
    // The condition is fetched again from the service, since saving may replace the object.
    return host.service().getCondition(condition.getDisplayText());
  }

  private static void time(ConditionActivity editor, int id, int hour, int minute) {
    TimePicker picker = (TimePicker) editor.findViewById(id);
    picker.setCurrentHour(hour);
    picker.setCurrentMinute(minute);
  }

  private static void check(ConditionActivity editor, int id, boolean checked) {
    ((CheckBox) editor.findViewById(id)).setChecked(checked);
  }

  private static String text(ConditionActivity editor, int id) {
    return ((EditText) editor.findViewById(id)).getText().toString();
  }

  private Condition only(Class<?> type) {
    // Returns the first condition of the type in the service map's iteration order; if there is
    // none, an AssertionError is thrown.
    for (Condition condition : host.service().getConditions().values()) {
      if (type.isInstance(condition)) {
        return condition;
      }
    }
    throw new AssertionError("no " + type);
  }

  private static long millis(int year, int month, int day, int hour, int minute) {
    // Local time, with seconds and milliseconds at zero.
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(year, month, day, hour, minute);
    return cal.getTimeInMillis();
  }

  private static void at(int year, int month, int day, int hour, int minute) {
    // Sets Robolectric's clock, which the execution code reads because of the instrumented package
    // in @Config.
    SystemClock.setCurrentTimeMillis(millis(year, month, day, hour, minute));
  }

  /** The last known fix: the given metres north of 47.0,8.0. */
  private void fix(double north, float accuracy) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    // 111195 m is about one degree of latitude, so metres north become degrees; longitude stays at
    // 8.0.
    location.setLatitude(47.0 + north / 111195.0);
    location.setLongitude(8.0);
    location.setAccuracy(accuracy);
    location.setTime(SystemClock.uptimeMillis() + (long) north);
    shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
  }

  /**
   * Registers a condition at the reference point with the given flags; the radius keeps its
   * default.
   */
  private LocationCondition location(String name, boolean entering, boolean exiting, boolean inside, boolean ignoreInitialState) {
    LocationCondition condition = new LocationCondition();
    condition.setLatitude(47.0);
    condition.setLongitude(8.0);
    condition.setEntering(entering);
    condition.setExiting(exiting);
    condition.setInside(inside);
    condition.setIgnoreInitialState(ignoreInitialState);
    condition.setDisplayText(name);
    host.service().addCondition(condition);
    return condition;
  }

  private LocationTrigger locationTrigger() {
    // A trigger named "Near home" at the reference point, with radius 100, watching both edges.
    LocationTrigger trigger = new LocationTrigger();
    trigger.setLatitude(47.0);
    trigger.setLongitude(8.0);
    trigger.setRadius(100);
    trigger.setEntering(true);
    trigger.setExiting(true);
    trigger.setDisplayText("Near home");
    return trigger;
  }

  /** Android's proximity alert: fires the PendingIntent that the trigger gave the LocationManager. */
  private void alert(LocationTrigger trigger, boolean entering) throws Exception {
    // Must match the intent the trigger registered: the same action, service class and request
    // code, the hash of its display text. FLAG_NO_CREATE gives null if none was registered, and
    // send then throws.
    Intent registered = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_LOCATION")
        .setClassName(host.app, ActionManagerService.class.getName());
    PendingIntent pending = PendingIntent.getService(host.app, trigger.getDisplayText().hashCode(), registered,
        PendingIntent.FLAG_NO_CREATE);
    // The fill-in intent carries KEY_PROXIMITY_ENTERING, as a real proximity alert does.
    pending.send(host.app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
    host.settle();
  }

  /** A flow: its start links to the condition, whose TRUE link shows "T" and FALSE link "F", each with the suffix. */
  private Flow flow(String name, Condition condition, Trigger trigger, String suffix) {
    ActionManagerService service = host.service();
    Flow flow = new Flow();
    flow.setDisplayText(name);
    flow.setEnabled(true);
    ConditionNode node = new ConditionNode(flow, condition);
    // A trigger goes into the service as well as into the start container.
    if (trigger != null) {
      service.addTrigger(trigger);
      flow.getStartContainer().addItem(trigger);
    }
    flow.getStartContainer().addLink(new Connection(node, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
    // Action names are built from the flow's name, so each flow gets its own toast actions.
    node.addLink(new Connection(new ActionNode(flow, toast(name + " true", "T" + suffix)), ConnectionType.TRUE,
        Direction.EAST, Direction.NORTH));
    node.addLink(new Connection(new ActionNode(flow, toast(name + " false", "F" + suffix)), ConnectionType.FALSE,
        Direction.WEST, Direction.NORTH));
    service.addFlow(flow);
    // Lets the service take up the new flow and trigger; alert() depends on the trigger's
    // PendingIntent existing.
    service.refreshTriggerStates();
    return flow;
  }

  private NotificationScreenAction toast(String name, String text) {
    NotificationScreenAction action = new NotificationScreenAction();
    action.setDisplayText(name);
    action.setText(text);
    host.service().addAction(action);
    return action;
  }

  /** Runs the flow as the flow editor's Execute does. */
  private void execute(String flowName) {
    host.top().startActivityForResult(new Intent(host.app, FlowActivity.class).putExtra("flow.name", flowName), 2);
    host.settle();
    host.tap("Execute");
    // Execute may already have left the editor, so back is pressed only if the editor is still on
    // top.
    if (host.top() instanceof FlowActivity) {
      host.back();
    }
  }

  /** Runs the flow with the last known fix the given metres north, and gives the toast it showed. */
  private String run(Flow flow, double north, float accuracy) {
    fix(north, accuracy);
    run(flow);
    return ShadowToast.getTextOfLatestToast();
  }

  /** Runs the flow as the flow editor's Execute does. */
  private void run(Flow flow) {
    ActionManagerService service = host.service();
    // A run as if by hand: a "Manual" named trigger and the service's global variables, with no
    // trigger variables.
    flow.execute(new ExecutionContext(service, new NamedTrigger("Manual"), service.getGlobalVariables()));
    host.settle();
  }

  /**
   * Stops the service, which saves flows.xml, starts it again and checks that the condition loads
   * back the same, and stays the same when the editor opens it and saves it again.
   */
  private Condition reload(Flow flow) throws Exception {
    // The condition behind the first link of the flow start, which is the node that flow()
    // attached.
    Condition condition = ((ConditionNode) ((Connection) flow.getStartContainer().getLinks().get(0)).getTarget()).getCondition();
    // The comparison is done on XML, so every field the condition writes must round-trip.
    String before = xml(condition);
    restart();
    Condition loaded = host.service().getCondition(condition.getDisplayText());
    assertEquals(before, xml(loaded));
    // Loading and saving in the editor must keep every field.
    loaded = resave(loaded);
    assertEquals(before, xml(loaded));
    return loaded;
  }

  /** Closes the app and stops the service, which saves flows.xml, then starts the app again. */
  private void restart() {
    // Finishes activities from the top down until none is left, so the service can then be
    // stopped.
    while (host.top() != null) {
      host.top().finish();
      host.settle();
    }
    // Stopping the service saves flows.xml; starting the list activity brings the service back.
    host.stopService();
    host.startActivity(new Intent(host.app, FlowListActivity.class), null, -1);
    host.settle();
  }

  private String xml(Condition condition) throws Exception {
    StringWriter out = new StringWriter();
    XmlSerializer serializer = Xml.newSerializer();
    serializer.setOutput(out);
    condition.writeXml(host.service(), serializer);
    serializer.flush();
    return out.toString();
  }
}
