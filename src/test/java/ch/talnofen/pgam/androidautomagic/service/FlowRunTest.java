/*
 * Drives whole flow runs through the service under Robolectric. Each test builds a flow from
 * shortcut triggers, condition nodes and log actions with the fixture's helpers, enables it and
 * fires the trigger by name. It then checks the message log, notifications, toasts and the flow's
 * timing and execution list. Firing depends on the order of setup: the trigger only reaches a flow
 * that was enabled before it fired, and the orphan test shows what happens otherwise. The tests
 * cover branching on a condition's result, variable expressions in log text, runs that end with an
 * error, the emergency stop, stopping from the flow screen and the log outputs.
 */
package ch.talnofen.pgam.androidautomagic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.preference.PreferenceManager;

import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.action.SleepAction;
import ch.talnofen.pgam.androidautomagic.action.WriteToLogAction;
import ch.talnofen.pgam.androidautomagic.condition.FlowCondition;
import ch.talnofen.pgam.androidautomagic.condition.TimeRangeCondition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.NamedVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Flows run from their triggers through the service, as the program runs them. */
@RunWith(RobolectricTestRunner.class)
public class FlowRunTest extends EngineFixture {

  @Test
  public void triggerRunsItsFlowThroughConditionsAndActionsWithItsVariables() {
    NamedVariable go = shortcut("go");
    Flow flow = flow("run", go);
    // With every weekday set and equal start and end hours, the test expects this range to hold at
    // any time of day. Only then does the TRUE branch run and "no" stay out of the log.
    TimeRangeCondition always = new TimeRangeCondition();
    always.setWeekdays(new boolean[] {true, true, true, true, true, true, true});
    always.setHourFrom(0);
    always.setHourTo(0);
    ConditionNode check = link(flow.getStartContainer(), ConnectionType.NORMAL, condition(flow, always, "always"));
    // "{x=41}" assigns the local x and prints 41, and "{trigger}" prints the firing trigger's
    // display text, which the assertion below expects as "Shortcut: go".
    ActionNode yes = link(check, ConnectionType.TRUE, log(flow, "yes {x=41} {trigger}"));
    link(check, ConnectionType.FALSE, log(flow, "no"));
    // This step reads x from the step before, so "{x+1}" gives 42. The global goes from 7 to 8,
    // and the year of the trigger time starts with "20", so the log line begins "then 42 8 20".
    link(yes, ConnectionType.NORMAL, log(flow, "then {x+1} {global_n=global_n+1} {triggertime,dateformat,yyyy}"));
    // Set before enabling and firing so that the expression in the second log step finds 7 to
    // increment.
    service.getGlobalVariables().set("global_n", 7L);
    service.setFlowEnabled(flow, true);

    fire("go");

    assertTrue(logged("yes 41 Shortcut: go"));
    assertTrue(logged("then 42 8 20"));
    assertEquals(8L, ((Number) service.getGlobalVariables().get("global_n")).longValue());
    // x was assigned in the run's locals, so it must not show up among the globals.
    assertNull(service.getGlobalVariables().get("x"));
    assertFalse(logged("log no"));
    assertTrue(flow.getLastExecutionStartTime() > 0);
    assertTrue(flow.getLastExecutionEndTime() >= flow.getLastExecutionStartTime());
    // An empty execution list means the run both finished and was removed from the flow's running
    // set.
    assertTrue(flow.getExecutions().isEmpty());
  }

  @Test
  public void flowEndingWithAnErrorStopsAfterItsStepAndNotifies() {
    Flow flow = flow("failing", shortcut("fail"));
    // A condition that names a flow that does not exist makes the run end with an error rather
    // than take the FALSE link.
    FlowCondition missing = new FlowCondition();
    missing.setFlowName("nowhere");
    ConditionNode check = link(flow.getStartContainer(), ConnectionType.NORMAL, condition(flow, missing, "missing flow"));
    link(check, ConnectionType.FALSE, log(flow, "after the error"));
    service.setFlowEnabled(flow, true);

    fire("fail");

    assertFalse(logged("after the error"));
    // Only the latest notification is checked, because the list may also hold the service's own
    // foreground notification.
    Notification shown = notifications().get(notifications().size() - 1);
    assertEquals("Flow failing ended with an error", shadowOf(shown).getContentTitle().toString());
    assertTrue(shadowOf(shown).getContentText().toString().contains("'nowhere' does not exist"));

    // Replays the notification's saved content intent, as a tap on it would. The test expects the
    // flow screen for this flow to open, with the toast that points to the log.
    host.startActivity(shadowOf(shown.contentIntent).getSavedIntent(), null, -1);
    host.settle();
    assertEquals("failing", host.top(FlowActivity.class).getIntent().getStringExtra("flow.name"));
    assertEquals(host.app.getString(R.string.see_log_toast), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void runawayFlowStopsAtTheEmergencyCountDisabledAndNotified() {
    // The limit is stored as a string preference. A limit of 5 keeps the endless loop below short.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("emergency_stop_count", "5").commit();
    NamedVariable loop = shortcut("loop");
    Flow flow = flow("runaway", loop);
    ActionNode first = link(flow.getStartContainer(), ConnectionType.NORMAL, action(flow, new DoNothingAction(), "nothing"));
    ActionNode second = link(first, ConnectionType.NORMAL, action(flow, new DoNothingAction(), "nothing"));
    // Linking the second node back to the first makes a cycle with no exit, so only the emergency
    // stop can end this run.
    link(second, ConnectionType.NORMAL, first);
    service.setFlowEnabled(flow, true);

    fire("loop");

    assertFalse(flow.isEnabled());
    // Once the only flow using it is disabled, the trigger is expected to stop listening as well.
    assertFalse(loop.isActive());
    assertTrue(flow.getExecutions().isEmpty());
    assertTrue(logged("Emergency stop reached"));
    Notification shown = notifications().get(notifications().size() - 1);
    assertEquals("Emergency stop", shadowOf(shown).getContentTitle().toString());
    assertEquals("Flow runaway ran too often and was disabled", shadowOf(shown).getContentText().toString());
  }

  @Test
  public void stopInTheFlowScreenEndsTheRunningFlow() {
    Flow flow = flow("sleeper", shortcut("sleep"));
    SleepAction sleep = new SleepAction();
    // Two seconds keeps the run inside the sleep step while the test taps Stop, so "woke up" must
    // never be logged.
    sleep.setMillis(2000);
    link(link(flow.getStartContainer(), ConnectionType.NORMAL, action(flow, sleep, "nap")), ConnectionType.NORMAL, log(flow, "woke up"));
    service.setFlowEnabled(flow, true);
    // Opens the flow screen first so that its Stop button is on screen while the flow runs.
    host.tap("sleeper");

    fire("sleep");
    assertEquals(1, flow.getExecutions().size());
    host.tap("Stop");
    // Stopping finishes asynchronously, so the test waits until the execution has been removed
    // from the flow.
    host.settleUntil(() -> flow.getExecutions().isEmpty());

    assertTrue(logged("Stop requested"));
    assertFalse(logged("woke up"));
  }

  @Test
  public void triggerWithoutAnEnabledFlowDisablesItselfWithAToast() {
    NamedVariable orphan = shortcut("orphan");
    Flow flow = flow("uses removed action", orphan);
    WriteToLogAction removed = new WriteToLogAction();
    link(flow.getStartContainer(), ConnectionType.NORMAL, action(flow, removed, "to remove"));
    service.setFlowEnabled(flow, true);
    // The action is removed while the flow is enabled, so the trigger is still active when it
    // fires. The assertions expect the firing to find no enabled flow using it, switch the trigger
    // off and say so in a toast.
    service.removeAction(removed);
    assertTrue(orphan.isActive());

    fire("orphan");

    assertFalse(orphan.isActive());
    assertEquals("Trigger Shortcut: orphan is not used by any enabled flow", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void runsAndErrorsGoToTheLogScreenAndWithItsPreferenceToLogTxt() {
    // With this preference on, the log also goes to log.txt in the app's data folder, which
    // FlowStoreTest.read reads back.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("write_log_to_sdcard", true).commit();
    Flow flow = flow("logged", shortcut("logged"));
    FlowCondition missing = new FlowCondition();
    missing.setFlowName("absent");
    link(flow.getStartContainer(), ConnectionType.NORMAL, condition(flow, missing, "absent flow"));
    service.setFlowEnabled(flow, true);

    fire("logged");
    host.tap("Log");

    // The Log screen's visible texts are joined into one string so that each expected line can be
    // searched as a substring.
    String shown = String.join("\n", host.texts());
    assertTrue(shown.contains("[logged] Starting to execute flow 'logged'"));
    assertTrue(shown.contains("[logged] Flow ends execution due to errors"));
    // The file is written on a background thread.
    host.settleUntil(() -> FlowStoreTest.read("log.txt").contains("'absent' does not exist"));
    assertTrue(FlowStoreTest.read("log.txt").contains("[logged] Starting to execute flow 'logged'"));
  }

  @Test
  public void eachStepRunsAllLinksOfTheLastOneAndAFlowWithoutLinksStillEnds() {
    Flow flow = flow("branches", shortcut("branch"));
    ActionNode left = link(flow.getStartContainer(), ConnectionType.NORMAL, log(flow, "left"));
    // Both nodes hang off the start, so the run follows both links and each branch reaches the
    // shared node.
    ActionNode right = link(flow.getStartContainer(), ConnectionType.NORMAL, log(flow, "right"));
    ActionNode join = log(flow, "joined");
    // Linking both branches to one node makes it run once per incoming path, so "joined" is logged
    // twice, not once.
    link(left, ConnectionType.NORMAL, join);
    link(right, ConnectionType.NORMAL, join);
    // The same trigger object is looked up by its display text, so one fire starts both flows,
    // including this one that has no links at all.
    Flow empty = flow("empty", service.getTrigger("Shortcut: branch"));
    service.setFlowEnabled(flow, true);
    service.setFlowEnabled(empty, true);

    fire("branch");

    assertEquals(2, service.getMessageLog().stream().filter(line -> line.contains("] Action 'log joined' joined")).count());
    // Even with nothing to run, the empty flow gets a start and end time, and no execution is left
    // behind.
    assertTrue(empty.getLastExecutionEndTime() >= empty.getLastExecutionStartTime() && empty.getLastExecutionStartTime() > 0);
    assertTrue(empty.getExecutions().isEmpty());
  }
}
