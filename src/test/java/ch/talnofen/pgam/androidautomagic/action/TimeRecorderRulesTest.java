/*
 * Checks the time-recorder rules at three levels: TimeRecorderSync's filters against a map of
 * recording state, computeRange for each DateRange, and a full export through the application's
 * ContentResolver. Robolectric supplies the context, cache directory and resolver. The export test
 * first runs without the recorder, then calls AppHost.installTimeRecorder before it inserts
 * project, task and record rows for the export to read.
 */
package ch.talnofen.pgam.androidautomagic.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.TimeRecorderStartTrigger;
import ch.talnofen.pgam.androidautomagic.util.TimeRecorderSync;
import ch.talnofen.pgam.androidautomagic.util.UtilityException;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the time-recorder jobs: recording filters, export ranges and the export itself. */
@RunWith(RobolectricTestRunner.class)
public class TimeRecorderRulesTest {

  @Test
  public void recordingFiltersTakeAnyRunningRecordThatMatchesBothAndStopAtTheFirstGap() {
    // Keys without a suffix describe the first running record; ".1", ".2" and so on describe
    // further ones.
    HashMap<String, String> state = new HashMap<>();
    state.put("recording", "false");
    state.put("recordingProjectTitle", "Alpha");
    state.put("recordingTaskName", "Write");
    Flow flow = new Flow();
    GleeoStopRecordingAction item = new GleeoStopRecordingAction();
    // With "recording" false the filter fails, even with both filters switched off.
    assertFalse(TimeRecorderSync.matchesRecordingFilter(flow, item, state, false, "", false, ""));
    state.put("recording", "true");
    state.put("recordingProjectTitle.1", "Beta");
    state.put("recordingTaskName.1", "Read");
    // There is no ".2", so this ".3" entry lies beyond the gap where the scan stops.
    state.put("recordingProjectTitle.3", "Gamma");
    // With both filters off, any running record is enough.
    assertTrue(TimeRecorderSync.matchesRecordingFilter(flow, item, state, false, "", false, ""));
    // Filter text is a comma list of patterns in which * and ? are wildcards: "X" fails, but "B*"
    // and "R??d" both match the ".1" record.
    assertTrue(TimeRecorderSync.matchesRecordingFilter(flow, item, state, true, "X,B*", true, "R??d"));
    // "Beta" and "Write" each match some record, but not the same one, so project and task must
    // match within one record.
    assertFalse(TimeRecorderSync.matchesRecordingFilter(flow, item, state, true, "Beta", true, "Write"));
    // Matching is case-sensitive.
    assertFalse(TimeRecorderSync.matchesRecordingFilter(flow, item, state, true, "beta", false, ""));
    // Gamma is never reached, because ".2" is missing.
    assertFalse(TimeRecorderSync.matchesRecordingFilter(flow, item, state, true, "Gamma", false, ""));

    TimeRecorderStartTrigger trigger = new TimeRecorderStartTrigger();
    // Parentheses are literal and ? stands for one character; the task filter is off, so its text
    // "x" is ignored.
    assertTrue(TimeRecorderSync.matchesProjectFilter(trigger, "Beta (2)", "", true, "A,Beta (?)", false, "x"));
    // An enabled task filter with empty text rejects "Read", so empty text is no wildcard.
    assertFalse(TimeRecorderSync.matchesProjectFilter(trigger, "Beta", "Read", false, "", true, ""));
  }

  /**
   * Local midnight of the given day; clear() zeroes every field first, so no hour or millisecond
   * of the current time leaks in. Months count from 0, as the Calendar constants do.
   */
  static long at(int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month, day);
    return calendar.getTimeInMillis();
  }

  @Test
  public void exportRangesRunFromMidnightOfTheirDayWeekMonthOrYearToTheNext() {
    long now = at(2024, Calendar.MARCH, 13) + 15 * 3600000L; // a Wednesday; weeks start on Sunday here
    // ALL runs from the epoch to now itself, not to a midnight.
    assertArrayEquals(new long[]{0, now}, ActionGleeoExportToFilesystem.computeRange(DateRange.ALL, now));
    // Ends are exclusive: yesterday runs from its own midnight to today's.
    assertArrayEquals(new long[]{at(2024, 2, 12), at(2024, 2, 13)}, ActionGleeoExportToFilesystem.computeRange(DateRange.YESTERDAY, now));
    // The week around the Wednesday runs from the Sunday before to the next Sunday.
    assertArrayEquals(new long[]{at(2024, 2, 10), at(2024, 2, 17)}, ActionGleeoExportToFilesystem.computeRange(DateRange.THIS_WEEK, now));
    assertArrayEquals(new long[]{at(2024, 2, 3), at(2024, 2, 10)}, ActionGleeoExportToFilesystem.computeRange(DateRange.LAST_WEEK, now));
    // LAST_MONTH covers the whole previous calendar month, from its first midnight to the first
    // midnight of this month.
    assertArrayEquals(new long[]{at(2024, 1, 1), at(2024, 2, 1)}, ActionGleeoExportToFilesystem.computeRange(DateRange.LAST_MONTH, now));
    // The year ends at the first midnight of the next year.
    assertArrayEquals(new long[]{at(2024, 0, 1), at(2025, 0, 1)}, ActionGleeoExportToFilesystem.computeRange(DateRange.THIS_YEAR, now));
    // A time exactly at the start of a week falls in that week, so the start is inclusive.
    assertArrayEquals(new long[]{at(2024, 2, 10), at(2024, 2, 17)},
        ActionGleeoExportToFilesystem.computeRange(DateRange.THIS_WEEK, at(2024, 2, 10)));
  }

  /**
   * Pairs alternate column name and value; each value is stored as its String.valueOf text, and an
   * odd count throws when pairs[i + 1] is read.
   */
  static void insert(ContentResolver resolver, String table, Object... pairs) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < pairs.length; i += 2) {
      values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
    }
    resolver.insert(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/" + table), values);
  }

  @Test
  public void exportOfChosenProjectsLeavesTheOthersOutShowsRunningRecordsOpenAndFailsWithoutTheRecorder() throws Exception {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/export.csv");
    try {
      // No recorder is installed yet, so even an unfiltered export over the full range fails.
      ActionGleeoExportToFilesystem.export(resolver, file, Separator.TABULATOR, null, 0, Long.MAX_VALUE);
      fail();
    } catch (UtilityException expected) {
      assertEquals("Gleeo Time Tracker data not available", expected.getMessage());
    }

    AppHost.installTimeRecorder(27);
    insert(resolver, "project", "_id", 1, "title", "Sample project");
    insert(resolver, "project", "_id", 2, "title", "Other");
    // Both projects own a task called "Work", so only the project filter tells them apart.
    insert(resolver, "task", "_id", 5, "title", "Work", "project_id", 1);
    insert(resolver, "task", "_id", 6, "title", "Work", "project_id", 2);
    long start = at(2024, 2, 13) + 8 * 3600000L;
    // A finished one-minute record under "Other", which the filter must leave out.
    insert(resolver, "record", "task_id", 6, "start", start, "end", start + 60000);
    // There is no "end" column, so this record is still running.
    insert(resolver, "record", "task_id", 5, "start", start + 120000);
    // The spaces around " Sam* " don't stop it from matching "Sample project"; the returned 1
    // matches the single data row.
    assertEquals(1, ActionGleeoExportToFilesystem.export(resolver, file, Separator.TABULATOR, List.of(" Sam* "), 0, Long.MAX_VALUE));
    // A tab-separated header and row. The start is shown as local date and time to the second, and
    // the running record leaves End and Duration empty. The test never makes the "new" folder, so
    // the export creates it.
    assertEquals(List.of("Project\tTask\tStart\tEnd\tDuration", "Sample project\tWork\t2024-03-13 08:02:00\t\t"), Files.readAllLines(file.toPath()));
  }
}
