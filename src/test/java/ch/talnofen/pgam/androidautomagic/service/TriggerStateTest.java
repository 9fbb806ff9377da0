/*
 * Checks that a trigger starts listening only while at least one flow that uses it is enabled, and
 * stops once none is. Two probes look at Robolectric's shadows: one for a broadcast receiver
 * registered for a given action, the other for a scheduled alarm that carries the trigger's name.
 * Each test enables and disables flows through the service and reads the probes between the steps.
 */
package ch.talnofen.pgam.androidautomagic.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.TimeRecorderStartTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.TimeTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** Triggers listen exactly while one of their flows is enabled. */
@RunWith(RobolectricTestRunner.class)
public class TriggerStateTest extends EngineFixture {

  /**
   * The broadcast action that TimeRecorderStartTrigger listens for, with the event details in its
   * extras.
   */
  static final String EVENT = "ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT";

  /**
   * Looks through every receiver registered with the application for one whose filter contains the
   * action.
   */
  boolean receiverListensFor(String action) {
    for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
      if (wrapper.getIntentFilter().hasAction(action)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Alarms are told apart by the "trigger.source" extra of their saved intent, which holds the
   * trigger's display text.
   */
  boolean alarmFor(String trigger) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      if (trigger.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("trigger.source"))) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void broadcastReachesTheTriggerThroughTheServiceReceiverWhileItsFlowIsEnabled() {
    TimeRecorderStartTrigger started = new TimeRecorderStartTrigger();
    started.setDisplayText("recording started");
    service.addTrigger(started);
    Flow flow = flow("on start", started);
    link(flow.getStartContainer(), ConnectionType.NORMAL, log(flow, "started {project_title}"));
    assertFalse(receiverListensFor(EVENT));

    service.setFlowEnabled(flow, true);
    assertTrue(receiverListensFor(EVENT));
    // The extras say a recording of project "Garden" started, so "{project_title}" in the log step
    // becomes "Garden".
    host.app.sendBroadcast(new Intent(EVENT).putExtra("event.type", "start").putExtra("project.name", "Garden").putExtra("task.name", "Dig"));
    host.settle();
    assertTrue(logged("started Garden"));

    service.setFlowEnabled(flow, false);
    assertFalse(started.isActive());
    assertFalse(receiverListensFor(EVENT));
  }

  @Test
  public void triggerIsActiveWhileAnyOfItsFlowsIsEnabled() {
    TimeTrigger time = new TimeTrigger();
    time.setHour(6);
    time.setWeekdays(new boolean[] {true, true, true, true, true, true, true});
    time.setDisplayText("six");
    service.addTrigger(time);
    Flow one = flow("one", time);
    Flow two = flow("two", time);
    assertFalse(alarmFor("six"));

    service.setFlowEnabled(one, true);
    service.setFlowEnabled(two, true);
    // With "two" still enabled, turning "one" off must leave the trigger and its alarm in place.
    service.setFlowEnabled(one, false);
    assertTrue(time.isActive());
    assertTrue(alarmFor("six"));

    service.setFlowEnabled(two, false);
    assertFalse(time.isActive());
    assertFalse(alarmFor("six"));
  }
}
