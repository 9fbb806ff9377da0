/*
 * Reads recording state from a content provider, tests it against project and task filters, and
 * throttles updates to at least 4000 ms apart. fetchRecordingProperties builds the key/value map
 * that copyRecordingProperties copies into flow variables and that matchesRecordingFilter checks.
 * matchesProjectFilter applies the same filter logic to one given project and task. Filters are
 * CSV lists of wildcard patterns turned into regexes by WildcardConverter, and a pattern must
 * match the whole value.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.database.Cursor;
import android.net.Uri;

import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class TimeRecorderSync {
  private static @NonNls
  final Logger LOGGER = Logger.getLogger(TimeRecorderSync.class.getName());

  /**
   * Time of the last throttled update, read and written only under LOCK. It is 0 before the first
   * call, so the first call never waits.
   */
  private static long lastUpdateTime;
  private static final Object LOCK = new Object();

  private TimeRecorderSync() {
    super();
  }

  /**
   * Blocks the calling thread so that consecutive calls finish at least 4000 ms apart. For
   * example, if the previous call was 1500 ms ago, it sleeps 2500 ms.
   */
  public static void throttleUpdate() {
    long elapsedTimeSinceLastUpdate;
    synchronized (LOCK) {
      elapsedTimeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
    }

    // The sleep happens outside LOCK, so the lock covers only the timestamp read and write.
    if (elapsedTimeSinceLastUpdate < 4000) {
      try {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Waiting necessary last update " + elapsedTimeSinceLastUpdate + " ms ago");
        }

        Thread.sleep(4000 - elapsedTimeSinceLastUpdate);
      }
      catch (InterruptedException e) {
        // An interrupt ends the wait early. It is logged, and the timestamp is still updated
        // below.
        if (LOGGER.isLoggable(Level.SEVERE)) {
          LOGGER.log(Level.SEVERE, "Wait interrupted ", e);
        }
      }
    }
    synchronized (LOCK) {
      lastUpdateTime = System.currentTimeMillis();
    }
  }

  /**
   * Copies the four main-recording properties into snake_case variables; a key absent from the map
   * yields null.
   */
  public static void copyRecordingProperties(HashMap recordingPropertyMap, ExecutionContext executionContext) {
    executionContext.getVariables().set("recording", recordingPropertyMap.get("recording"));
    executionContext.getVariables().set("recording_project_title", recordingPropertyMap.get("recordingProjectTitle"));
    executionContext.getVariables().set("recording_task_name", recordingPropertyMap.get("recordingTaskName"));
    executionContext.getVariables().set("recording_start", recordingPropertyMap.get("recordingStart"));
  }

  public static @NotNull HashMap fetchRecordingProperties(ActionManagerService actionManagerService) {
    // Each row maps key to value, and a repeated key keeps the last row's value. A null cursor
    // gives an empty map.
    Cursor c = actionManagerService.getContentResolver().query(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/property"), null, null, null, null);
    HashMap recordingPropertyMap = new HashMap();
    if (c != null) {
      try {
        int keyIdx = c.getColumnIndex("key");
        int valueIdx = c.getColumnIndex("value");
        while (c.moveToNext()) {
          String key = c.getString(keyIdx);
          String value = c.getString(valueIdx);
          recordingPropertyMap.put(key, value);
        }
      }
      finally {
        // The cursor is closed in finally even if reading a row throws.
        c.close();
      }
    }
    return recordingPropertyMap;
  }

  /**
   * Returns true only when "recording" parses as true and at least one listed recording passes
   * both filters. A filter that is switched off counts as matched.
   */
  public static boolean matchesRecordingFilter(@NotNull Flow flow, @NotNull DisplayableValue displayableValue, @NotNull HashMap recordingPropertyMap, boolean filterRecordingProject, String recordingProjectFilter, boolean filterRecordingTask, String recordingTaskFilter) {
    if (Boolean.parseBoolean((String) recordingPropertyMap.get("recording"))) {
      // Checks up to 100 recordings. Index 0 uses the plain keys and later indexes append ".1",
      // ".2" and so on; the loop stops at the first index without a project title. For example,
      // with titles at the base key and ".1" and a filter matching only the second title, i = 0
      // fails and i = 1 returns true.
      for (int i = 0; i < 100; i++) {
        boolean matchesProjectFilter = true;
        boolean matchesTaskFilter = true;

        String projectTitlePropertyName = i == 0 ? "recordingProjectTitle" : "recordingProjectTitle." + i;
        String taskNamePropertyName = i == 0 ? "recordingTaskName" : "recordingTaskName." + i;
        String projectTitle = (String) recordingPropertyMap.get(projectTitlePropertyName);
        // A missing task name is compared as "", so only a pattern that matches the empty string
        // accepts it.
        String taskName = recordingPropertyMap.get(taskNamePropertyName) != null ? (String) recordingPropertyMap.get(taskNamePropertyName) : "";

        if (projectTitle == null) {
          break;
        }

        if (filterRecordingProject) {
          matchesProjectFilter = false;
          ArrayList<String> projectFilters = CsvUtils.parseLine(recordingProjectFilter);
          for (String projectFilter : projectFilters) {
            // The flag starts false and is OR-ed with each pattern's full-string match, so one
            // matching entry is enough.
            matchesProjectFilter |= projectTitle.matches(WildcardConverter.toRegex(projectFilter));
          }

          if (!matchesProjectFilter) {
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormat.describeItem(flow, displayableValue) + " Recording project '" + projectTitle + "' does not match the filter.");
            }
          }
        }

        if (filterRecordingTask) {
          matchesTaskFilter = false;
          ArrayList<String> taskFilters = CsvUtils.parseLine(recordingTaskFilter.trim());
          for (String taskFilter : taskFilters) {
            matchesTaskFilter |= taskName.matches(WildcardConverter.toRegex(taskFilter));
          }
          if (!matchesTaskFilter) {
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.log(Level.FINE, LogFormat.describeItem(flow, displayableValue) + " Recording task '" + taskName + "' does not match the filter.");
            }
          }
        }

        if (matchesProjectFilter && matchesTaskFilter) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Runs the same test as one iteration of matchesRecordingFilter, but on a project title and task
   * name given directly, with log lines that name the trigger.
   */
  public static boolean matchesProjectFilter(@NotNull Trigger trigger, @NotNull String projectTitle, @NotNull String taskName, boolean filterRecordingProject, String recordingProjectFilter, boolean filterRecordingTask, String recordingTaskFilter) {
    boolean matchesProjectFilter = true;
    boolean matchesTaskFilter = true;

    if (filterRecordingProject) {
      matchesProjectFilter = false;
      ArrayList<String> projectFilters = CsvUtils.parseLine(recordingProjectFilter);
      for (String projectFilter : projectFilters) {
        matchesProjectFilter |= projectTitle.matches(WildcardConverter.toRegex(projectFilter));
      }

      if (!matchesProjectFilter) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, LogFormat.triggerToString(trigger) + " Project '" + projectTitle + "' does not match the filter.");
        }
      }
    }

    if (filterRecordingTask) {
      matchesTaskFilter = false;
      ArrayList<String> taskFilters = CsvUtils.parseLine(recordingTaskFilter.trim());
      for (String taskFilter : taskFilters) {
        matchesTaskFilter |= taskName.matches(WildcardConverter.toRegex(taskFilter));
      }
      if (!matchesTaskFilter) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, LogFormat.triggerToString(trigger) + " Task '" + taskName + "' does not match the filter.");
        }
      }
    }

    return matchesProjectFilter && matchesTaskFilter;
  }
}
