/*
 * Robolectric tests of when each trigger type fires and what it lets through, run against a
 * launched AppHost and its ActionManagerService. Each test builds a trigger, starts it with
 * setActive or puts it in a flow through TriggerJobsTest.inFlow, then drives alarms, locations,
 * accessibility events, shortcut intents or global variables. It then checks the alarm the trigger
 * scheduled or the runs gathered in the shared list. Expected alarm times come from Calendar
 * arithmetic on the current clock; the calendar cases search months from February 2020 on for the
 * first matching day still ahead. host.settle lets queued work finish before each check.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import static ch.talnofen.pgam.androidautomagic.trigger.TriggerJobsTest.alarm;
import static ch.talnofen.pgam.androidautomagic.trigger.TriggerJobsTest.alarms;
import static ch.talnofen.pgam.androidautomagic.trigger.TriggerJobsTest.at;
import static ch.talnofen.pgam.androidautomagic.trigger.TriggerJobsTest.inFlow;
import static ch.talnofen.pgam.androidautomagic.trigger.TriggerJobsTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import ch.talnofen.pgam.androidautomagic.AccessibilityService;
import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The rules that the trigger types rest on: when they fire, and what they let through. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TriggerJobsTest.Geofences.class)
public class TriggerRulesTest {

  AppHost host;
  ActionManagerService service;
  /**
   * Filled by the flows that inFlow builds; each run is read as a map keyed by names such as
   * "trigger", "entering", "location", "package_name" and "old_global_count".
   */
  final List<Map<Object, Object>> runs = new ArrayList<>();

  @Before
  public void start() {
    host = AppHost.launchReady();
    service = host.service();
  }

  @After
  public void stop() {
    // Shuts the host's services down after every test, so alarms and listeners do not carry over
    // into the next one.
    TriggerJobsTest.stopServices(host);
  }

  @Test
  public void timeFindsTheNextChosenWeekdayAcrossMidnightAndTheWeek() {
    Calendar now = Calendar.getInstance();
    // Maps Calendar's Sunday=1 to Saturday=7 onto a Monday-first index: Monday 2 gives (2+5)%7=0,
    // Sunday 1 gives 6, matching how the weekdays array is indexed.
    int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    Calendar expected = (Calendar) now.clone();
    expected.set(Calendar.SECOND, 0);
    expected.set(Calendar.MILLISECOND, 0);

    // Yesterday's weekday at this minute, which has begun: six days on.
    expected.add(Calendar.DAY_OF_MONTH, 6);
    // Seconds and milliseconds are zeroed, so this minute has already begun and the next match for
    // yesterday's weekday is six days ahead.
    assertEquals(expected.getTimeInMillis(), start(time("yesterday", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), (today + 6) % 7)));
    // The weekday after tomorrow at midnight: that midnight, also when the day turns as this runs
    // (tomorrow's midnight would then be past and the alarm a week on).
    expected = (Calendar) now.clone();
    // Calendar is lenient, so day+2 rolls over month ends: 30 January plus two gives 1 February at
    // 00:00:00.
    expected.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 2, 0, 0, 0);
    expected.set(Calendar.MILLISECOND, 0);
    assertEquals(expected.getTimeInMillis(), start(time("after tomorrow", 0, 0, (today + 2) % 7)));
    // No weekday: no alarm.
    TimeTrigger never = time("never", 12, 0, -1);
    never.setActive(true, service);
    assertNull(alarm(never));
  }

  /**
   * The weekday is a Monday-first index from 0 to 6; a negative value chooses no day.
   */
  TimeTrigger time(String name, int hour, int minute, int weekday) {
    TimeTrigger trigger = new TimeTrigger();
    trigger.setDisplayText(name);
    trigger.setHour(hour);
    trigger.setMinute(minute);
    boolean[] weekdays = new boolean[7];
    if (weekday >= 0) {
      weekdays[weekday] = true;
    }
    trigger.setWeekdays(weekdays);
    return trigger;
  }

  /** Starts the trigger, as the service does, and gives the time of the alarm it sets. */
  long start(Trigger trigger) {
    trigger.setActive(true, service);
    // A trigger that sets no alarm fails here with a NullPointerException, so the cases that
    // expect none call alarm directly.
    return alarm(trigger).triggerAtTime;
  }

  @Test
  public void calendarRepeatsByEachKind() {
    // A one-time date in the past schedules nothing.
    assertNull(calendar(RepeatType.ONE_TIME, 2020, Calendar.JANUARY, 15));
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    CalendarTrigger once = new CalendarTrigger();
    once.setDisplayText("once");
    once.date = tomorrow.getTime();
    // The alarm falls exactly on the chosen moment, milliseconds included.
    assertEquals(tomorrow.getTimeInMillis(), start(once));

    // 15 January 2020 is the third Wednesday, the 29th the fifth and the last.
    assertEquals(firstAfterNow(month -> nthWednesday(month, 3)), (long) calendar(RepeatType.MONTHLY_WEEKDAY_FROM_BEGIN, 2020, Calendar.JANUARY, 15));
    // Months without a fifth Wednesday are skipped: nthWednesday returns null for them.
    assertEquals(firstAfterNow(month -> nthWednesday(month, 5)), (long) calendar(RepeatType.MONTHLY_WEEKDAY_FROM_BEGIN, 2020, Calendar.JANUARY, 29));
    // The last Wednesday is found by stepping back from the month's last day.
    assertEquals(firstAfterNow(month -> {
      month.set(Calendar.DAY_OF_MONTH, month.getActualMaximum(Calendar.DAY_OF_MONTH));
      while (month.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
        month.add(Calendar.DAY_OF_MONTH, -1);
      }
      return month;
    }), (long) calendar(RepeatType.MONTHLY_WEEKDAY_FROM_END, 2020, Calendar.JANUARY, 29));
    // The 31st only in months that have one; 29 February only in leap years.
    assertEquals(firstAfterNow(month -> dayOf(month, 31)), (long) calendar(RepeatType.MONTHLY_DAY, 2020, Calendar.JANUARY, 31));
    // Only February in a leap year yields a day; every other month returns null, so the search
    // jumps to the next leap-year February still ahead.
    assertEquals(firstAfterNow(month -> month.get(Calendar.MONTH) == Calendar.FEBRUARY ? dayOf(month, 29) : null),
        (long) calendar(RepeatType.YEARLY, 2020, Calendar.FEBRUARY, 29));
  }

  /** The alarm of a started calendar trigger from the given day of the past at 10:00, or null. */
  Long calendar(RepeatType repeat, int year, int month, int day) {
    CalendarTrigger trigger = new CalendarTrigger();
    trigger.setDisplayText(repeat + " " + day);
    Calendar date = Calendar.getInstance();
    // Clearing zeroes seconds and milliseconds, so the date is exactly 10:00:00.000, as in
    // firstAfterNow's expected values.
    date.clear();
    date.set(year, month, day, 10, 0);
    trigger.date = date.getTime();
    trigger.repeatType = repeat;
    trigger.setActive(true, service);
    ShadowAlarmManager.ScheduledAlarm alarm = alarm(trigger);
    return alarm == null ? null : alarm.triggerAtTime;
  }

  /** The first day that the rule picks in a month from February 2020 on, at 10:00, that is still to come. */
  static long firstAfterNow(UnaryOperator<Calendar> rule) {
    Calendar month = Calendar.getInstance();
    month.clear();
    month.set(2020, Calendar.FEBRUARY, 1, 10, 0);
    while (true) {
      // Passes a clone because the rules move the calendar they get; the month counter itself must
      // only ever step by one month.
      Calendar day = rule.apply((Calendar) month.clone());
      // Null means the month has no such day; a day at or before now is also passed over.
      if (day != null && day.getTimeInMillis() > System.currentTimeMillis()) {
        return day.getTimeInMillis();
      }
      month.add(Calendar.MONTH, 1);
    }
  }

  /**
   * Expects the first of a month, walks to its first Wednesday, then adds whole weeks. February
   * 2020 starts on a Saturday, so the first Wednesday is the 5th and the fifth would be 4 March,
   * which is outside the month, so the result is null.
   */
  static Calendar nthWednesday(Calendar month, int n) {
    int thisMonth = month.get(Calendar.MONTH);
    while (month.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
      month.add(Calendar.DAY_OF_MONTH, 1);
    }
    month.add(Calendar.DAY_OF_MONTH, 7 * (n - 1));
    return month.get(Calendar.MONTH) == thisMonth ? month : null;
  }

  /**
   * Gives null when the month is too short: February 2021 has 28 days, so day 29 is refused, while
   * February 2020 takes it.
   */
  static Calendar dayOf(Calendar month, int day) {
    if (month.getActualMaximum(Calendar.DAY_OF_MONTH) < day) {
      return null;
    }
    month.set(Calendar.DAY_OF_MONTH, day);
    return month;
  }

  @Test
  public void periodicTimerWakesWithARepeatingAlarmAndRunsShortIntervalsOnATimer() throws Exception {
    PeriodicTimerTrigger waking = new PeriodicTimerTrigger();
    waking.setDisplayText("waking");
    // A minute-long interval is served by a repeating RTC_WAKEUP alarm.
    waking.setIntervalMillis(60_000);
    inFlow(service, waking, runs);
    ShadowAlarmManager.ScheduledAlarm alarm = alarm(waking);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    assertEquals(60_000, alarm.interval);

    PeriodicTimerTrigger fast = new PeriodicTimerTrigger();
    fast.setDisplayText("fast");
    // At 100 ms no alarm is set; the trigger runs on an in-process timer instead.
    fast.setIntervalMillis(100);
    inFlow(service, fast, runs);
    assertNull(alarm(fast));
    host.settleUntil(() -> runs.size() >= 2);
    assertEquals(fast, runs.get(0).get("trigger"));
    fast.setActive(false, service);
    // The first pause and settle let any run already under way finish, so the second window counts
    // only runs after the stop.
    Thread.sleep(300);
    host.settle();
    int count = runs.size();
    Thread.sleep(300);
    host.settle();
    assertEquals(count, runs.size());
  }

  @Test
  public void locationRunsOnlyForTheChosenEdge() {
    LocationTrigger exiting = new LocationTrigger();
    exiting.setDisplayText("leaving");
    exiting.setLatitude(47.5);
    exiting.setLongitude(8.5);
    exiting.setRadius(100);
    exiting.setExiting(true);
    inFlow(service, exiting, runs);
    LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    // The centre of the 100 m circle is inside it, and an exit-only trigger ignores it.
    shadowOf(locations).simulateLocation(at(47.5, 8.5));
    host.settle();
    assertEquals(0, runs.size());
    // 0.01 degrees of latitude is about 1.1 km, well outside the radius, so this fix is the exit.
    shadowOf(locations).simulateLocation(at(47.51, 8.5));
    host.settle();
    assertEquals(1, runs.size());
    assertEquals(Boolean.FALSE, runs.get(0).get("entering"));
  }

  @Test
  public void periodicLocationUpdateWithAFixedPeriodRunsOnItsAlarmWithTheLastGoodFix() {
    PeriodicLocationUpdateTrigger trigger = new PeriodicLocationUpdateTrigger();
    trigger.setDisplayText("every minute");
    trigger.setProvider(LocationManager.GPS_PROVIDER);
    trigger.setFrequency(60_000);
    // Fixes less accurate than 100 m are not kept as the last good fix.
    trigger.setMinimumAccuracyEnabled(true);
    trigger.setMinimumAccuracy(100);
    inFlow(service, trigger, runs);
    ShadowAlarmManager.ScheduledAlarm alarm = alarm(trigger);
    assertEquals(60_000, alarm.interval);
    // No fix yet: nothing runs.
    alarms().fireAlarm(alarm);
    host.settle();
    LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).simulateLocation(at(47.5, 8.5));
    Location rough = at(47.6, 8.5);
    // 500 m is worse than the 100 m minimum, so this fix is dropped and 47.5 stays the last good
    // one.
    rough.setAccuracy(500);
    shadowOf(locations).simulateLocation(rough);
    host.settle();
    // New fixes alone run nothing; only the alarm does.
    assertEquals(0, runs.size());
    alarms().fireAlarm(alarm(trigger));
    host.settle();
    assertEquals(1, runs.size());
    assertEquals(47.5, ((Location) runs.get(0).get("location")).getLatitude(), 1e-9);
  }

  @Test
  public void notificationFilterTakesWildcardsAndNotificationsOnly() {
    // The service is also kept in TriggerJobsTest's static field alongside the local variable.
    AccessibilityService accessibility = (TriggerJobsTest.accessibilityService = Robolectric.buildService(AccessibilityService.class).create()).get();
    accessibility.onAccessibilityEvent(notification("com.example.mail", "Before"));
    // Without an active notification trigger an event starts no service.
    assertNull(shadowOf(host.app).getNextStartedService());

    NotificationDisplayedTrigger trigger = new NotificationDisplayedTrigger();
    trigger.setDisplayText("mail");
    // "?" stands for one character and "*" for any run; commas separate patterns. So
    // com.example.mail and org.x match, while com.example.email has too many letters,
    // com.examplexmail lacks the literal dot, and net.org does not start with org.
    trigger.setPackageNameFilter("com.example.?ail,org.*");
    inFlow(service, trigger, runs);
    for (String packageName : new String[] {"com.example.mail", "com.example.email", "com.examplexmail", "org.x", "net.org"}) {
      accessibility.onAccessibilityEvent(notification(packageName, "Hi"));
    }
    AccessibilityEvent toast = notification("org.x", "Toast");
    // A Toast event from a matching package is still not a notification, and it is ignored.
    toast.setClassName("android.widget.Toast$TN");
    accessibility.onAccessibilityEvent(toast);
    host.settle();
    assertEquals(2, runs.size());
    assertEquals("com.example.mail", runs.get(0).get("package_name"));
    assertEquals("org.x", runs.get(1).get("package_name"));
  }

  @Test
  public void shortcutRunsOnlyItsOwnTitleAndNotOnceTheUserStoppedTheService() {
    NamedVariable trigger = new NamedVariable();
    trigger.setDisplayText("lights");
    trigger.setTitle("Lights");
    inFlow(service, trigger, runs);
    // An unknown title runs nothing and shows the shortcut-not-available toast.
    host.startActivity(shortcut("Heating"), null, -1);
    host.settle();
    assertEquals(0, runs.size());
    assertEquals(host.app.getString(R.string.trigger_shortcut_not_available), ShadowToast.getTextOfLatestToast());

    // commit writes synchronously, so the flag is set before the shortcut arrives; while it is
    // true the shortcut runs nothing.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("stopped_by_user", true).commit();
    host.startActivity(shortcut("Lights"), null, -1);
    host.settle();
    assertEquals(0, runs.size());
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("stopped_by_user", false).commit();
    host.startActivity(shortcut("Lights"), null, -1);
    host.settle();
    assertEquals(1, runs.size());
  }

  static Intent shortcut(String name) {
    // The name extra is what the trigger compares with its title.
    return new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT")
        .setType("application/x-androidautomagic-pg").putExtra("name", name);
  }

  @Test
  public void globalVariableRunsOnlyOnARealChangeOfItsVariable() {
    GlobalVariableTrigger trigger = new GlobalVariableTrigger();
    trigger.setDisplayText("count");
    trigger.setVariableName("global_count");
    inFlow(service, trigger, runs);
    // A change to another variable is ignored.
    service.getGlobalVariables().set("global_other", 1L);
    service.getGlobalVariables().set("global_count", 1L);
    // Setting the value it already has is no change: only the first set (from unset) and the
    // change to 2 run.
    service.getGlobalVariables().set("global_count", 1L);
    service.getGlobalVariables().set("global_count", 2L);
    host.settle();
    assertEquals(2, runs.size());
    assertEquals(1L, runs.get(1).get("old_global_count"));
    // A change that the trigger's stop overtakes runs nothing.
    service.getGlobalVariables().set("global_count", 3L);
    // Stopping before settle means the queued change is dropped.
    trigger.setActive(false, service);
    host.settle();
    assertEquals(2, runs.size());
  }
}
