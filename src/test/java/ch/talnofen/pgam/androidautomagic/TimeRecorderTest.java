/*
 * Exercises the app's time recorder elements against a recorder installed at a chosen version:
 * start and stop triggers, the recording condition, start and stop actions, CSV export, project
 * and task pickers, and the missing or outdated recorder case. Helpers start and stop recordings
 * through the recorder's intents, read its state back through its content provider, import flows
 * as XML, open element editors, and wait for toasts or for a flow's end. The host field set by
 * ready is shared by every helper, so each test calls ready first.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import ch.talnofen.pbtm.androidtimerecorder.RecordingActivity;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.TimeRecorderStartTrigger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs that work with the time recorder, here its stand-in (stubs/) that AppHost installs. */
@RunWith(RobolectricTestRunner.class)
public class TimeRecorderTest {

  /**
   * Base URI of the recorder's content provider; appending "property" or "record" selects the
   * table.
   */
  static final String PROVIDER = "content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/";
  /**
   * Connection from container t1 to t2; the export test also derives a t2-to-t3 link from it.
   */
  static final String LINK = "<connection from=\"t1\" to=\"t2\" type=\"NORMAL\" sourcePosition=\"SOUTH\" targetPosition=\"NORTH\" />";

  AppHost host;

  /** The flow list of a first run, on a phone with the time recorder of that version (0: none). */
  AppHost ready(int timeRecorderVersion) {
    // Version 0 installs nothing, which leaves the recorder missing.
    if (timeRecorderVersion > 0) {
      AppHost.installTimeRecorder(timeRecorderVersion);
    }
    host = AppHost.launchReady();
    return host;
  }

  /** The user starts or stops a recording in the time recorder itself. */
  void recorder(String action, String project, String task) {
    // For STOP_RECORDING the project and task are passed as null extras.
    host.startActivity(new Intent(action).setType(RecordingActivity.TYPE).putExtra("project.name", project).putExtra("task.name", task), null, -1);
    host.settle();
  }

  /** The recorder's property rows, key=value. */
  List<String> properties() {
    List<String> rows = new ArrayList<>();
    // Each row is read as two string columns, key first. try-with-resources closes the cursor.
    try (Cursor cursor = host.app.getContentResolver().query(Uri.parse(PROVIDER + "property"), null, null, null, null)) {
      while (cursor.moveToNext()) {
        rows.add(cursor.getString(0) + "=" + cursor.getString(1));
      }
    }
    return rows;
  }

  String recording() {
    // The first three rows are recording, project title and task name. While recording, a fourth
    // row, recordingStart, follows. When stopped, only recording=false is left, so this is called
    // only while a recording runs.
    return properties().subList(0, 3).toString();
  }

  void importFlows(String xml) {
    // The elements are wrapped in a data root carrying a version attribute before import.
    host.service().importFlows(new ByteArrayInputStream(("<data version=\"1.12.0\">" + xml + "</data>").getBytes(StandardCharsets.UTF_8)));
  }

  /** Opens an element's editor as the flow editor's edit button does (or the type picker, for a new one). */
  <T extends Activity> T edit(Class<T> editor, String extra, String value) {
    // The current top screen is passed as the starter, with request code -1.
    host.startActivity(new Intent(host.app, editor).putExtra(extra, value), host.top(), -1);
    host.settle();
    return host.top(editor);
  }

  void click(int id) {
    host.top().findViewById(id).performClick();
    host.settle();
  }

  void type(int id, String text) {
    ((EditText) host.top().findViewById(id)).setText(text);
  }

  String field(int id) {
    return ((EditText) host.top().findViewById(id)).getText().toString();
  }

  /** Taps Execute in the open editor and waits for the toast that tells how it ended. */
  String execute() {
    // The count taken before the tap lets the wait tell a new toast from earlier ones.
    int shown = ShadowToast.shownToastCount();
    host.tap("Execute");
    host.settleUntil(() -> ShadowToast.shownToastCount() > shown);
    return ShadowToast.getTextOfLatestToast();
  }

  /** Runs a flow with the flow editor's Execute and waits until it has ended. */
  void run(String flowName) {
    // The flow is looked up first so the wait can poll its list of executions until it is empty.
    Flow flow = host.service().getFlow(flowName);
    host.startActivity(new Intent(host.app, FlowActivity.class).putExtra("flow.name", flowName), host.top(), -1);
    host.settle();
    host.tap("Execute");
    host.settleUntil(() -> flow.getExecutions().isEmpty());
    host.back();
  }

  /** "title: text" of the status bar notifications. */
  List<String> notifications() {
    List<String> texts = new ArrayList<>();
    // Title and text come from each notification's extras, joined by ": ".
    for (Notification notification : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    return texts;
  }

  int logged(String text) {
    int count = 0;
    for (String entry : host.service().getMessageLog()) {
      count += entry.contains(text) ? 1 : 0;
    }
    return count;
  }

  @Test
  public void recordingTriggersRunTheirFlowForMatchingProjectsAndTasksWithTheirVariables() {
    ready(27);
    importFlows("<trigger type=\"gleeo_recording_started\"><name>started</name><projectFilterEnabled>true</projectFilterEnabled>"
        + "<projectFilterList>Other,Sam*</projectFilterList><taskFilterEnabled>true</taskFilterEnabled><taskFilterList>W?rk</taskFilterList></trigger>"
        + "<trigger type=\"gleeo_recording_stopped\"><name>stopped</name></trigger>"
        + "<action type=\"notification_screen\"><name>say</name><text>{trigger} {project_title}/{task_name} {start}</text></action>"
        + "<flow type=\"flow\"><name>Recording</name><triggercontainer id=\"t1\" x=\"0\" y=\"0\"><trigger>started</trigger><trigger>stopped</trigger>"
        + "</triggercontainer><actioncontainer id=\"t2\" x=\"0\" y=\"100\">say</actioncontainer>" + LINK + "</flow>");
    host.service().setFlowEnabled(host.service().getFlow("Recording"), true);

    recorder(RecordingActivity.START_RECORDING, "Sample project", "Work");
    String start = properties().get(3).substring("recordingStart=".length());
    assertEquals("started Sample project/Work " + start, ShadowToast.getTextOfLatestToast());
    // Play fails the task filter and Another fails the project filter, so the toast count stays at
    // 1.
    recorder(RecordingActivity.START_RECORDING, "Sample project", "Play");
    recorder(RecordingActivity.START_RECORDING, "Another", "Work");
    assertEquals(1, ShadowToast.shownToastCount());

    // The unfiltered stopped trigger fires once for each of the three running recordings: 1 + 3 =
    // 4 toasts. The last one is for Another/Work.
    recorder(RecordingActivity.STOP_RECORDING, null, null);
    assertEquals(4, ShadowToast.shownToastCount());
    assertTrue(ShadowToast.showedToast("stopped Sample project/Work " + start));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("stopped Another/Work "));
  }

  @Test
  public void isRecordingConditionMatchesTheRecordingProjectAndTaskWithItsFilters() {
    ready(27);
    recorder(RecordingActivity.START_RECORDING, "Sample project", "Work");
    edit(ConditionActivity.class, "condition.name", "Gleeo recording");
    // With no filters set, the condition is true while a recording runs.
    assertEquals("The condition returned true", execute());

    click(R.id.project_filter_check_box);
    type(R.id.project_filter_edit_text, "Other,Sam*");
    click(R.id.task_filter_check_box);
    type(R.id.task_filter_edit_text, "Play");
    // The project passes Sam*, but task Work does not match Play, so the result is false. Adding
    // W* to the comma list makes it true.
    assertEquals("The condition returned false", execute());
    type(R.id.task_filter_edit_text, "Play,W*");
    assertEquals("The condition returned true", execute());
    recorder(RecordingActivity.STOP_RECORDING, null, null);
    assertEquals("The condition returned false", execute());
  }

  @Test
  public void startRecordingActionStartsItsProjectAndTaskOnlyOnce() {
    ready(27);
    edit(ActionActivity.class, "action.name", "Gleeo start recording: Sample project Work");
    assertEquals("The action was executed", execute());
    assertEquals("[recording=true, recordingProjectTitle=Sample project, recordingTaskName=Work]", recording());
    // A second start of the same project and task still reports success but adds no property rows
    // beyond the four of one recording.
    assertEquals("The action was executed", execute());
    assertEquals(4, properties().size());
  }

  @Test
  public void stopRecordingActionStopsTheFilteredProjectsOrAll() {
    ready(27);
    recorder(RecordingActivity.START_RECORDING, "Sample project", "Work");
    recorder(RecordingActivity.START_RECORDING, "Other", "Work");
    edit(ActionActivity.class, "action.name", "Gleeo stop recording");
    // The first click clears stop all projects so that the Sam* filter applies: Sample project
    // stops and Other keeps recording. The second click restores stop all, after which only
    // recording=false is left.
    click(R.id.stop_all_projects_check_box);
    type(R.id.project_filter_edit_text, "Sam*");
    assertEquals("The action was executed", execute());
    assertEquals("[recording=true, recordingProjectTitle=Other, recordingTaskName=Work]", recording());

    click(R.id.stop_all_projects_check_box);
    assertEquals("The action was executed", execute());
    assertEquals("[recording=false]", properties().toString());
  }

  @Test
  public void exportWritesTheRecordsOfItsRangeWithItsSeparatorAndSetsItsVariables() throws Exception {
    ready(27);
    recorder(RecordingActivity.START_RECORDING, "Sample project", "Work");
    Calendar june = Calendar.getInstance();
    // 9:00 on 15 June of last year. The second record's start is 366 days earlier, which puts it
    // in the year before, whatever the leap years.
    june.set(june.get(Calendar.YEAR) - 1, Calendar.JUNE, 15, 9, 0, 0);
    june.set(Calendar.MILLISECOND, 0);
    ContentValues record = new ContentValues();
    record.put("task_id", 1);
    record.put("start", june.getTimeInMillis());
    record.put("end", june.getTimeInMillis() + 90 * 60000);
    host.app.getContentResolver().insert(Uri.parse(PROVIDER + "record"), record);
    // Only the start moves, so this record's end stays in June of last year. The export still
    // leaves it out, so the range is judged by the start time.
    record.put("start", june.getTimeInMillis() - 366L * 24 * 3600000);
    host.app.getContentResolver().insert(Uri.parse(PROVIDER + "record"), record);
    File dir = new File(host.app.getCacheDir(), "exports");
    // For a run from the flow editor, {trigger} in the path becomes Manual, hence Manual.csv.
    importFlows("<action type=\"gleeo_export_to_filesystem\"><name>export</name><timeRange>LAST_YEAR</timeRange>"
        + "<separator>SEMICOLON</separator><path>" + dir + "/{trigger}.csv</path></action>"
        + "<action type=\"notification_screen\"><name>say</name><text>{export_path} {export_start_time} {export_end_time}</text></action>"
        + "<flow type=\"flow\"><name>Export</name><triggercontainer id=\"t1\" x=\"0\" y=\"0\"></triggercontainer>"
        + "<actioncontainer id=\"t2\" x=\"0\" y=\"100\">export</actioncontainer><actioncontainer id=\"t3\" x=\"0\" y=\"200\">say</actioncontainer>"
        + LINK + LINK.replace("t2", "t3").replace("t1", "t2") + "</flow>");
    run("Export");

    // LAST_YEAR runs from 1 January of last year to 1 January of this year, in local time. clear()
    // zeroes the time fields, and both bounds are shown in milliseconds.
    Calendar year = Calendar.getInstance();
    year.clear();
    year.set(june.get(Calendar.YEAR), Calendar.JANUARY, 1);
    long start = year.getTimeInMillis();
    year.add(Calendar.YEAR, 1);
    File file = new File(dir, "Manual.csv");
    assertEquals(file + " " + start + " " + year.getTimeInMillis(), ShadowToast.getTextOfLatestToast());
    String day = june.get(Calendar.YEAR) + "-06-15 ";
    // The output uses the SEMICOLON separator with the header first. Times are local yyyy-MM-dd
    // HH:mm:ss, and the duration is in minutes: 9:00 to 10:30 gives 90.
    assertEquals(List.of("Project;Task;Start;End;Duration", "Sample project;Work;" + day + "09:00:00;" + day + "10:30:00;90"),
        Files.readAllLines(file.toPath()));
  }

  @Test
  public void pickersOfferTheRecordersProjectsAndTasks() {
    ready(27);
    // After these three recordings, project Other has two tasks, Play and Write, which the task
    // picker lists before Cancel once Other is chosen.
    recorder(RecordingActivity.START_RECORDING, "Sample project", "Work");
    recorder(RecordingActivity.START_RECORDING, "Other", "Play");
    recorder(RecordingActivity.START_RECORDING, "Other", "Write");
    edit(ActionActivity.class, "action.name", "Gleeo start recording: Sample project Work");
    click(R.id.project_name_button);
    host.tap("Other");
    click(R.id.task_name_button);
    List<String> shown = host.texts();
    assertEquals(List.of("Select tasks", "Play", "Write", "Cancel"), shown.subList(shown.size() - 4, shown.size()));
    host.tap("Write");
    assertEquals("Other Write", field(R.id.project_name_edit_text) + " " + field(R.id.task_name_edit_text));

    // The trigger editor is opened as the type picker with the start trigger preselected.
    edit(TriggerActivity.class, "preselectedTriggerType", TimeRecorderStartTrigger.class.getName());
    click(R.id.project_filter_check_box);
    type(R.id.project_filter_edit_text, "Old");
    click(R.id.project_filter_button);
    host.tap("Other");
    host.tap("OK");
    // A picked project is appended to the typed text with a comma: Old then Other gives Old,Other.
    assertEquals("Old,Other", field(R.id.project_filter_edit_text));
    click(R.id.task_filter_check_box);
    click(R.id.task_filter_button);
    host.tap("Work");
    host.tap("OK");
    // With an empty field, the picked task stands alone.
    assertEquals("Work", field(R.id.task_filter_edit_text));

    edit(ConditionActivity.class, "condition.name", "Gleeo recording");
    click(R.id.project_filter_check_box);
    click(R.id.project_filter_button);
    host.tap("Sample project");
    host.tap("OK");
    assertEquals("Sample project", field(R.id.project_filter_edit_text));

    edit(ActionActivity.class, "action.name", "Gleeo stop recording");
    click(R.id.stop_all_tasks_check_box);
    click(R.id.task_selection_button);
    host.tap("Play");
    host.tap("Write");
    host.tap("OK");
    // Two tasks picked in the stop action's selection are joined in pick order.
    assertEquals("Play,Write", field(R.id.task_filter_edit_text));
  }

  @Test
  public void missingTimeRecorderGetsTheUpgradeDialogInEditorsAndANotificationOnRuns() {
    // With no recorder installed, the editor shows the install dialog. Its first button sends an
    // intent for the recorder's package outside the app, which host.outside records.
    ready(0);
    edit(ActionActivity.class, "action.name", "Gleeo start recording: Sample project Work");
    assertTrue(host.texts().contains("This element needs Gleeo Time Tracker, which is not installed. Install it from the market?"));
    host.tap("Open market");
    assertEquals("market://details?id=ch.talnofen.pbtm.androidtimerecorder", host.outside.get(0).getDataString());
    // Execute still runs the element. The failure shows as a toast and also posts a status bar
    // notification.
    assertEquals("The action failed: Gleeo Time Tracker missing or too old", execute());
    assertTrue(notifications().contains("Gleeo missing or too old: Gleeo Time Tracker is not installed or its version is too old for this flow."));
  }

  @Test
  public void tooOldTimeRecorderGetsTheUpgradeDialogInEditorsAndANotificationOnRuns() {
    // At version 25, the stop action's editor asks for an update while the condition editor opens
    // with no dialog. After dropping to version 22, the condition fails on execute as well.
    ready(25);
    edit(ActionActivity.class, "action.name", "Gleeo stop recording");
    assertTrue(host.texts().contains("This element needs a newer version of Gleeo Time Tracker. Update it from the market?"));
    host.tap("Cancel");
    edit(ConditionActivity.class, "condition.name", "Gleeo recording");
    assertNull(AppHost.topDialog());

    AppHost.installTimeRecorder(22);
    assertEquals("The condition failed: Gleeo Time Tracker missing or too old", execute());
    assertTrue(notifications().contains("Gleeo missing or too old: Gleeo Time Tracker is not installed or its version is too old for this flow."));
  }

  @Test
  public void sampleFlowsStartStopAndBeepWhileRecordingAndTheBackupExportsWeekly() throws Exception {
    ready(27);
    // Beep while recording runs twice: first while recording, when its condition returns true and
    // the sound action runs, then after the stop, when it returns false. Each log text therefore
    // appears exactly once.
    run("Gleeo: start recording");
    assertEquals("[recording=true, recordingProjectTitle=Sample project, recordingTaskName=Work]", recording());
    run("Gleeo: beep while recording");
    run("Gleeo: stop recording");
    assertEquals("[recording=false]", properties().toString());
    run("Gleeo: beep while recording");
    assertEquals(1, logged("with return value true"));
    assertEquals(1, logged("with return value false"));
    assertEquals(1, logged("Start executing action 'Sound: Notification '"));

    // Sunday 20:00: Android fires the alarm that the backup flow's trigger set.
    shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
    Flow backup = host.service().getFlow("Gleeo: weekly backup");
    // Both checks are needed because the list of executions is also empty before the flow starts.
    host.settleUntil(() -> backup.getLastExecutionEndTime() > 0 && backup.getExecutions().isEmpty());
    String message = notifications().get(0);
    // The export path is cut from the notification text after " to ". This CSV uses commas, unlike
    // the semicolon export above.
    File file = new File(message.substring(message.indexOf(" to ") + 4));
    assertEquals("Gleeo data exported: The data was exported to " + file, message);
    List<String> lines = Files.readAllLines(file.toPath());
    assertEquals("Project,Task,Start,End,Duration", lines.get(0));
    assertTrue(lines.get(1).startsWith("Sample project,Work,"));
  }
}
