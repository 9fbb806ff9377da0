/*
 * Tests each trigger type end to end under Robolectric. A test opens TriggerActivity with the type
 * preselected and fills in its views. saveInFlow then saves the trigger, puts it in an enabled
 * flow, restarts the service, checks that its XML survives the round trip and attaches a listener
 * that copies each run's local variables into runs. The test raises the event as Android would, by
 * firing the scheduled alarm, simulating locations against the Geofences shadow, tapping a
 * shortcut, toggling a global through the service intent or passing accessibility events, and then
 * checks runs. @Config swaps in Places and Geofences for Geocoder and LocationManager. The
 * accessibility controller is static so that stopServices can destroy it after each test.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Xml;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.pgam.androidautomagic.AccessibilityService;
import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionListener;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.xmlpull.v1.XmlSerializer;

/** Each trigger type: set up in its editor, saved and loaded back, and fired as Android delivers its event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TriggerJobsTest.Places.class, TriggerJobsTest.Geofences.class})
public class TriggerJobsTest {

  /** The phone's geocoder: it knows the addresses that a test gives it. */
  @Implements(Geocoder.class)
  public static class Places {
    /**
     * Static and cleared before each test. getFromLocation hands out this same list whatever the
     * coordinates and maxResults are.
     */
    static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
      // Reporting a geocoder as present lets the editor's Address button use it.
      return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      return addresses;
    }
  }

  /**
   * The phone's proximity alerts: each new location sends an alert's intent when it enters the
   * circle (the first location too) or leaves it, with the extra "entering".
   */
  @Implements(LocationManager.class)
  public static class Geofences extends ShadowLocationManager {
    /**
     * Each alert's latitude, longitude and radius in meters. The LinkedHashMap keeps registration
     * order, so alerts are checked and sent in that order.
     */
    final Map<PendingIntent, double[]> circles = new LinkedHashMap<>();
    /**
     * The last in or out state for each alert. While an alert has no entry, no location has been
     * seen for it yet.
     */
    final Map<PendingIntent, Boolean> inside = new HashMap<>();

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
      circles.put(intent, new double[] {latitude, longitude, radius});
      // Registering again forgets the old state, so the next location counts as the first one.
      inside.remove(intent);
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
      circles.remove(intent);
    }

    @Override
    public void simulateLocation(Location location) {
      super.simulateLocation(location);
      // Iterates over a copy because a cancelled intent is removed from circles inside the loop.
      for (Map.Entry<PendingIntent, double[]> circle : new ArrayList<>(circles.entrySet())) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in meters into distance[0], which is compared with
        // the radius stored in meters.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), circle.getValue()[0], circle.getValue()[1], distance);
        boolean in = distance[0] <= circle.getValue()[2];
        Boolean was = inside.put(circle.getKey(), in);
        // The first location sends an alert only when it is inside. Later ones send only on a
        // change. With a 1000 m circle at 47.5,8.5: 47.6,8.5 lies about 11 km away and sends
        // nothing, 47.5,8.501 lies about 75 m away and sends entering, and going back to 47.6
        // sends leaving.
        if (was == null ? in : was != in) {
          try {
            circle.getKey().send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, in));
          } catch (PendingIntent.CanceledException e) {
            // An intent that was cancelled cannot be sent again, so its circle is dropped.
            circles.remove(circle.getKey());
          }
        }
      }
    }
  }

  AppHost host;
  /** The local variables of each run of the flow. */
  final List<Map<Object, Object>> runs = new ArrayList<>();

  /** The accessibility service, once Android has bound it. */
  static ServiceController<AccessibilityService> accessibilityService;

  @Before
  public void start() {
    // Places keeps its addresses in a static list, so the list is cleared so that one test's
    // addresses never reach the next.
    Places.addresses.clear();
    host = AppHost.launchReady();
  }

  @After
  public void stop() {
    stopServices(host);
  }

  /** Stops the services as Android does, so that no trigger stays started. */
  static void stopServices(AppHost host) {
    host.stopService();
    if (accessibilityService != null) {
      // Destroying the bound accessibility service ends any trigger that it started, so later
      // tests begin without it.
      accessibilityService.destroy();
      accessibilityService = null;
    }
  }

  @Test
  public void timeRunsItsFlowAtTheChosenTimeAndSetsTheAlarmAgain() throws Exception {
    TriggerActivity editor = editor(TimeTrigger.class);
    Calendar now = Calendar.getInstance();
    TimePicker picker = editor.findViewById(R.id.time_picker);
    picker.setHour(now.get(Calendar.HOUR_OF_DAY));
    // The current hour and minute, so the expected alarm time below is easy to work out.
    picker.setMinute(now.get(Calendar.MINUTE));
    Trigger trigger = saveInFlow(editor);

    // Today's minute has begun, so the next run is tomorrow at the same time.
    Calendar expected = (Calendar) now.clone();
    expected.set(Calendar.SECOND, 0);
    expected.set(Calendar.MILLISECOND, 0);
    expected.add(Calendar.DAY_OF_MONTH, 1);
    assertEquals(expected.getTimeInMillis(), alarm(trigger).triggerAtTime);
    fire(alarm(trigger));
    assertEquals(1, runs.size());
    assertEquals(trigger, runs.get(0).get("trigger"));
    // After firing, the alarm is expected to be set again for the same time tomorrow.
    assertEquals(expected.getTimeInMillis(), alarm(trigger).triggerAtTime);
  }

  @Test
  public void calendarShowsItsNextTimeAndRunsItsFlowOnTheAlarm() throws Exception {
    TriggerActivity editor = editor(CalendarTrigger.class);
    editor.findViewById(R.id.calendar_date_button).performClick();
    DatePickerDialog date = (DatePickerDialog) AppHost.topDialog();
    date.updateDate(2020, Calendar.MARCH, 15);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    editor.findViewById(R.id.calendar_time_button).performClick();
    TimePickerDialog time = (TimePickerDialog) AppHost.topDialog();
    time.updateTime(10, 30);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ((Spinner) editor.findViewById(R.id.calendar_repeat_spinner)).setSelection(4);
    host.settle();

    // Yearly from 15 March 2020: the first 15 March at 10:30 still to come.
    Calendar expected = Calendar.getInstance();
    expected.set(2020, Calendar.MARCH, 15, 10, 30, 0);
    expected.set(Calendar.MILLISECOND, 0);
    // Moves forward a year at a time until the date is in the future. Checked during 2024, for
    // example, a 15 March 10:30 that has already passed gives 2025.
    while (expected.getTimeInMillis() <= System.currentTimeMillis()) {
      expected.add(Calendar.YEAR, 1);
    }
    String next = ((TextView) editor.findViewById(R.id.calendar_next_time_text_view)).getText().toString();
    assertTrue(next, next.contains(String.valueOf(expected.get(Calendar.YEAR))));
    Trigger trigger = saveInFlow(editor);

    // Compared in whole seconds, so only a difference below one second is tolerated.
    assertEquals(expected.getTimeInMillis() / 1000, alarm(trigger).triggerAtTime / 1000);
    fire(alarm(trigger));
    assertEquals(1, runs.size());
    assertEquals(trigger, runs.get(0).get("trigger"));
    // After a run, the trigger's next alarm is expected to be set again.
    assertNotNull(alarm(trigger));
  }

  @Test
  public void periodicTimerThatDoesNotWakeSetsItsAlarmAgainAfterEachRun() throws Exception {
    TriggerActivity editor = editor(PeriodicTimerTrigger.class);
    ((EditText) editor.findViewById(R.id.interval_edit_text)).setText("30s");
    ((CheckBox) editor.findViewById(R.id.wake_device_check_box)).setChecked(false);
    // The editor fills in the name from the interval and the wake setting, and saveInFlow looks
    // the trigger up by this name.
    assertEquals("Periodic timer: every 30s (do not wake device)",
        ((EditText) editor.findViewById(R.id.name_edit_text)).getText().toString());
    long before = System.currentTimeMillis();
    Trigger trigger = saveInFlow(editor);

    ShadowAlarmManager.ScheduledAlarm alarm = alarm(trigger);
    // With waking turned off, the alarm uses RTC rather than RTC_WAKEUP.
    assertEquals(AlarmManager.RTC, alarm.type);
    // The alarm is 30 seconds after the moment of saving, which lies between the time read before
    // the save and the time read now.
    assertTrue(alarm.triggerAtTime >= before + 30_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30_000);
    fire(alarm);
    // The second fire uses the alarm set after the first run, so two runs show that each run sets
    // its alarm again.
    fire(alarm(trigger));
    assertEquals(2, runs.size());
    assertEquals(AlarmManager.RTC, alarm(trigger).type);
  }

  @Test
  public void locationFillsItsAddressAndMapAndRunsItsFlowOnTheProximityAlert() throws Exception {
    Address address = new Address(Locale.US);
    address.setAddressLine(0, "Main Street 1");
    Places.addresses.add(address);
    TriggerActivity editor = editor(LocationTrigger.class);
    ((EditText) editor.findViewById(R.id.latitude_longitude_edit_text)).setText("47.5,8.5");
    ((EditText) editor.findViewById(R.id.radius_edit_text)).setText("200");
    ((CheckBox) editor.findViewById(R.id.exiting_check_box)).setChecked(true);
    // The geocoder lookup fills in the name asynchronously, so the test waits until the field is
    // no longer empty.
    host.tap("Address");
    EditText name = editor.findViewById(R.id.location_name_edit_text);
    host.settleUntil(() -> name.length() > 0);
    assertEquals("Main Street 1", name.getText().toString());
    host.tap("Map");
    SeekBar radius = host.top().findViewById(R.id.radius_seek_bar);
    // The assertion below expects this seek bar value to come back as a radius of 1000.0 in the
    // editor's field after the map is saved.
    radius.setProgress(300000);
    host.tap("Save");
    assertEquals("1000.0", ((EditText) editor.findViewById(R.id.radius_edit_text)).getText().toString());
    saveInFlow(editor);

    LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    // About 11 km outside the 1000 m circle: as a first location outside, it sends no alert and
    // starts no run.
    shadowOf(locations).simulateLocation(at(47.6, 8.5));
    host.settle();
    assertEquals(0, runs.size());
    // About 75 m from the center, so Geofences sends an entering alert and the flow runs with the
    // saved location name.
    shadowOf(locations).simulateLocation(at(47.5, 8.501));
    host.settle();
    assertEquals(1, runs.size());
    assertEquals(Boolean.TRUE, runs.get(0).get("entering"));
    assertEquals("Main Street 1", runs.get(0).get("location_name"));
    shadowOf(locations).simulateLocation(at(47.6, 8.5));
    host.settle();
    // Moving back out sends the alert with entering false, which the trigger passes on as
    // "exiting".
    assertEquals(Boolean.TRUE, runs.get(1).get("exiting"));
  }

  @Test
  public void periodicLocationUpdateRunsItsFlowOnEachFixThatIsAccurateEnough() throws Exception {
    TriggerActivity editor = editor(PeriodicLocationUpdateTrigger.class);
    Spinner providers = editor.findViewById(R.id.location_provider_spinner);
    LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    // The spinner's positions are assumed to follow the order of getAllProviders, so the GPS
    // provider's index selects it.
    providers.setSelection(locations.getAllProviders().indexOf(LocationManager.GPS_PROVIDER));
    ((EditText) editor.findViewById(R.id.frequency_edit_text)).setText("1m");
    ((CheckBox) editor.findViewById(R.id.enforce_frequency_check_box)).setChecked(false);
    ((CheckBox) editor.findViewById(R.id.minimum_location_fix_accuracy_enabled_check_box)).setChecked(true);
    ((EditText) editor.findViewById(R.id.minimum_location_fix_accuracy_edit_text)).setText("100");
    host.settle();
    Trigger trigger = saveInFlow(editor);

    Location fix = at(47.5, 8.5);
    shadowOf(locations).simulateLocation(fix);
    host.settle();
    fix = at(47.6, 8.5);
    // 150 m is worse than the 100 m limit, so only the first fix, with the 20 m that at() gives,
    // starts a run.
    fix.setAccuracy(150);
    shadowOf(locations).simulateLocation(fix);
    host.settle();
    assertEquals(1, runs.size());
    assertEquals(trigger, runs.get(0).get("trigger"));
    assertEquals(47.5, ((Location) runs.get(0).get("location")).getLatitude(), 1e-9);
    assertEquals(20f, runs.get(0).get("location_accuracy"));
  }

  @Test
  public void shortcutMadeByTheLauncherOrTheEditorRunsItsFlow() throws Exception {
    // NamedVariable is the trigger type behind the shortcut editor.
    TriggerActivity editor = editor(NamedVariable.class);
    ((EditText) editor.findViewById(R.id.title_edit_text)).setText("Lights");
    host.tap("Create shortcut");
    Dialog icons = waitForDialog("Select");
    // The icon picked in the grid decides the icon resource of the shortcut, which is checked
    // below.
    icons.findViewById(R.id.icon_2_1).performClick();
    host.settle();
    // The install request is the latest broadcast the app sent.
    Intent installed = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
    assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", installed.getAction());
    assertEquals("Lights", ((Intent) installed.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("name"));
    assertTrue(((Intent.ShortcutIconResource) installed.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName
        .endsWith("ic_launcher_airplane_on_g"));
    Trigger trigger = saveInFlow(editor);

    // The launcher's "add shortcut": the app's creator lists the shortcut triggers and hands back the shortcut.
    host.top().startActivity(new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(host.app.getPackageName()));
    host.settle();
    Activity creator = host.top();
    // The creator's spinner lists the shortcut triggers, with "Lights" selected, the only one
    // here.
    assertEquals("Lights", ((Spinner) creator.findViewById(R.id.shortcut_title_spinner)).getSelectedItem());
    creator.findViewById(R.id.shortcut_icon_button).performClick();
    waitForDialog("Select").findViewById(R.id.icon_5_2).performClick();
    host.settle();
    host.tap("OK");
    Intent result = shadowOf(creator).getResultIntent();
    assertTrue(((Intent.ShortcutIconResource) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName
        .endsWith("ic_launcher_wifi_off_g"));
    Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

    // A tap on the shortcut on the home screen.
    host.startActivity(shortcut, null, -1);
    host.settle();
    assertEquals(1, runs.size());
    assertEquals(trigger, runs.get(0).get("trigger"));
  }

  @Test
  public void globalVariableChangedRunsItsFlowWithTheOldValue() throws Exception {
    TriggerActivity editor = editor(GlobalVariableTrigger.class);
    ((EditText) editor.findViewById(R.id.global_variable_auto_complete_text_view)).setText("global_light");
    saveInFlow(editor);

    Intent toggle = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TOGGLE_GLOBAL_VARIABLE")
        .setClass(host.app, ActionManagerService.class).putExtra("toggle_widget_global_variable_name", "global_light");
    host.startService(toggle);
    host.settle();
    host.startService(toggle);
    host.settle();
    assertEquals(2, runs.size());
    // The key is present even though the global had no value before the first toggle, so the old
    // value is recorded as null.
    assertTrue(runs.get(0).containsKey("old_global_light"));
    assertEquals(null, runs.get(0).get("old_global_light"));
    // The first toggle set the global to true, so the second run sees true as the old value.
    assertEquals(Boolean.TRUE, runs.get(1).get("old_global_light"));
  }

  @Test
  public void notificationDisplayedRunsItsFlowForTheFilteredPackages() throws Exception {
    TriggerActivity editor = editor(NotificationDisplayedTrigger.class);
    View hint = editor.findViewById(R.id.enable_accessibility_text_view);
    // The hint shows while the accessibility service is off.
    assertEquals(View.VISIBLE, hint.getVisibility());
    // The user turns the service on in the settings and comes back.
    hint.performClick();
    host.settle();
    Intent settings = host.outside.get(host.outside.size() - 1);
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
    // The service is created before the result comes back, so that the editor, on receiveResult,
    // sees it running and hides the hint. It is kept in the static field for stopServices.
    AccessibilityService accessibility = (accessibilityService = Robolectric.buildService(AccessibilityService.class).create()).get();
    shadowOf(editor).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertEquals(View.GONE, hint.getVisibility());
    ((EditText) editor.findViewById(R.id.package_name_edit_text)).setText("com.example.*");
    saveInFlow(editor);

    accessibility.onAccessibilityEvent(notification("com.other.app", "Hello"));
    accessibility.onAccessibilityEvent(notification("com.example.mail", "New mail"));
    host.settle();
    assertEquals(1, runs.size());
    assertEquals("New mail", runs.get(0).get("title"));
    assertEquals("com.example.mail", runs.get(0).get("package_name"));
  }

  static AccessibilityEvent notification(String packageName, String title) {
    // Built like the event Android sends for a posted notification: the Notification class name,
    // the package, and the title as the event's text.
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
    event.setClassName(Notification.class.getName());
    event.setPackageName(packageName);
    event.getText().add(title);
    return event;
  }

  /** Waits for the dialog that a background task shows, with a title that starts as given. */
  Dialog waitForDialog(String title) {
    // The dialog comes from a background task, so the test polls until a dialog is up and some
    // visible text starts with the title.
    host.settleUntil(() -> AppHost.topDialog() != null && host.texts().stream().anyMatch(text -> text.startsWith(title)));
    return AppHost.topDialog();
  }

  static Location at(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // 20 m accuracy is within the 100 m limit that the periodic location test sets, and it is the
    // accuracy that test expects in its run.
    location.setAccuracy(20);
    location.setTime(System.currentTimeMillis());
    return location;
  }

  /** The alarm manager's shadow of the app. */
  static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
  }

  /** The alarm the app set for the trigger. */
  static ShadowAlarmManager.ScheduledAlarm alarm(Trigger trigger) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      // Matches on the "trigger.source" extra, which holds the display text. The method returns
      // null when no alarm is set for the trigger.
      if (trigger.getDisplayText().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("trigger.source"))) {
        return alarm;
      }
    }
    return null;
  }

  /** Fires the alarm as Android does when its time comes. */
  void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
    alarms().fireAlarm(alarm);
    // Settling lets the service finish the run and set the next alarm before the test reads them.
    host.settle();
  }

  /** Opens the trigger editor with the type chosen, as the flow screen's new-trigger dialog does. */
  TriggerActivity editor(Class<? extends Trigger> type) {
    // Started from the top activity, as the flow screen starts it, with the type's class name
    // preselected.
    host.top().startActivity(new Intent(host.app, TriggerActivity.class).putExtra("preselectedTriggerType", type.getName()));
    host.settle();
    return host.top(TriggerActivity.class);
  }

  /**
   * Saves the editor, puts the trigger in a new enabled flow, stops the service (which writes
   * flows.xml) and starts it again, checks that the trigger loaded back, and saved again from its
   * editor, writes the same XML, and records the runs of the loaded flow.
   */
  Trigger saveInFlow(TriggerActivity editor) throws Exception {
    // The name is read before Save because the editor may have filled it in, and the trigger is
    // looked up by it.
    String name = ((EditText) editor.findViewById(R.id.name_edit_text)).getText().toString();
    host.tap("Save");
    ActionManagerService service = host.service();
    Trigger trigger = service.getTrigger(name);
    assertNotNull(name, trigger);
    // This flow object is replaced when the service restarts, so recording is attached to the
    // loaded flow further down and this list is discarded.
    Flow flow = inFlow(service, trigger, new ArrayList<>());
    String saved = xml(service, trigger);

    host.stopService();
    // host.service() is expected to return a service started again, which loaded the flow and
    // trigger from disk.
    service = host.service();
    assertEquals(saved, xml(service, service.getTrigger(name)));
    // Opened again and saved unchanged, the trigger stays the same.
    host.top().startActivity(new Intent(host.app, TriggerActivity.class).putExtra("trigger.name", name));
    host.settle();
    host.tap("Save");
    Trigger loaded = service.getTrigger(name);
    assertEquals(saved, xml(service, loaded));
    // The loaded flow is enabled, so its trigger must be active again after the restart.
    assertTrue(loaded.isActive());
    record(service.getFlow(flow.getDisplayText()), runs);
    return loaded;
  }

  /** Puts the trigger into a new enabled flow, which adds the local variables of each run to runs. */
  static Flow inFlow(ActionManagerService service, Trigger trigger, List<Map<Object, Object>> runs) {
    // The editor's Save may already have registered the trigger by its name, so it is only added
    // when the lookup finds nothing.
    if (service.getTrigger(trigger.getDisplayText()) == null) {
      service.addTrigger(trigger);
    }
    Flow flow = new Flow();
    flow.setDisplayText("Flow of " + trigger.getDisplayText());
    flow.getStartContainer().addItem(trigger);
    // The listener is attached before the flow is enabled, so no run can happen before it is in
    // place.
    record(flow, runs);
    service.addFlow(flow);
    service.setFlowEnabled(flow, true);
    return flow;
  }

  static void record(Flow flow, List<Map<Object, Object>> runs) {
    // A dynamic proxy implements FlowExecutionListener. Only onNodeEntered records, adding one map
    // each time it is called. The flows here have no links beyond their start, and the tests count
    // one map per run.
    flow.addExecutionListener((FlowExecutionListener) Proxy.newProxyInstance(
        FlowExecutionListener.class.getClassLoader(), new Class<?>[] {FlowExecutionListener.class}, (proxy, method, args) -> {
          if (method.getName().equals("onNodeEntered")) {
            // The locals of the ExecutionContext in the third argument are copied, so later steps
            // of the run cannot change what was recorded.
            runs.add(new HashMap<Object, Object>(((ExecutionContext) args[2]).getVariables().getLocals()));
          }
          return null;
        }));
  }

  static String xml(ActionManagerService service, Trigger trigger) throws Exception {
    StringWriter out = new StringWriter();
    XmlSerializer serializer = Xml.newSerializer();
    serializer.setOutput(out);
    // writeXml is wrapped in its own trigger element so that two serializations can be compared as
    // whole strings.
    serializer.startTag("", "trigger");
    trigger.writeXml(service, serializer);
    serializer.endTag("", "trigger");
    serializer.flush();
    return out.toString();
  }
}
