/*
 * Polls the foreground task every five seconds on a daemon thread. Unless ScreenBrightnessActivity
 * or ShortcutReceiverActivity is on top, it posts the task list to the service's updateTopTask on
 * the thread that created the updater. Polling starts in the constructor and ends with stop, and
 * there is no way to restart it.
 */
package ch.talnofen.pgam.androidautomagic.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import ch.talnofen.pgam.androidautomagic.ScreenBrightnessActivity;
import ch.talnofen.pgam.androidautomagic.ShortcutReceiverActivity;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class RunningTaskUpdater {

  @NonNls
  private static final Logger logger = Logger.getLogger(RunningTaskUpdater.class.getName());

  /**
   * Volatile so the polling thread sees the write from stop(). The loop tests it after each sleep
   * or interrupt.
   */
  volatile boolean running;
  final Handler handler;
  private Thread thread;

  public RunningTaskUpdater(final ActionManagerService service) {

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, "Starting running task updater");
    }

    running = true;

    // Binds to the constructing thread's Looper, so the constructor has to run on a thread that
    // has one, and updateTopTask then runs there.
    handler = new Handler();

    thread = new Thread() {
      @Override
      public void run() {
        while (running) {
          try {
            // An interrupt cuts the sleep short and is swallowed. If running is still true, the
            // loop simply sleeps again.
            Thread.sleep(5000);

            ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
            @SuppressWarnings("ConstantConditions")
            final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);

            if (runningTasks != null) {
              // Skips the update while one of these activities is in front, so they are never
              // reported as the top task.
              if (!hasOwnActivityOnTop(runningTasks)) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    service.updateTopTask(runningTasks);
                  }
                });
              }
            }
          } catch (InterruptedException e) {
            // ignore
          }
        }
      }
    };

    thread.setDaemon(true);
    thread.start();
  }

  final boolean hasOwnActivityOnTop(@NotNull List<ActivityManager.RunningTaskInfo> runningTasks) {
    for (ActivityManager.RunningTaskInfo runningTask : runningTasks) {
      // Entries without a top activity are skipped rather than dereferenced.
      if (runningTask.topActivity == null) {
        continue;
      }
      if (runningTask.topActivity.getClassName().equals(ScreenBrightnessActivity.class.getName())) {
        return true;
      }
      if (runningTask.topActivity.getClassName().equals(ShortcutReceiverActivity.class.getName())) {
        return true;
      }
    }
    return false;
  }

  public void stop() {
    if (running) {

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Stopping running task updater");
      }

      running = false;
      // Interrupting wakes the thread so it exits without waiting out the five seconds. A second
      // stop() does nothing because running is already false.
      thread.interrupt();
    }
  }

}
