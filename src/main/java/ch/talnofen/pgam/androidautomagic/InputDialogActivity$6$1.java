/*
 * Runs on the handler's thread to show the time left on a timed dialog. With under 30 seconds left
 * it appends the formatted countdown to the dialog title; otherwise it shows the countdown as a
 * toast.
 */
package ch.talnofen.pgam.androidautomagic;

import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.util.Duration;

class InputDialogActivity$6$1
        implements Runnable {

    final InputDialogActivity$6 timeoutThread;
    final long remainingMillis;
    final long deadline;

    public void run() {
        // Nothing is shown once less than a second remained at posting time.
        if (remainingMillis >= 1000L) {
            // The text is formatted from the deadline at run time, so any delay before running is
            // included; the 30 s check uses the value captured at posting.
            String timeoutText = timeoutThread.activity.getString(R.string.timeout_notification_text, new Object[]{
                    Duration.format(deadline - System.currentTimeMillis(), true, false)
            });

            if (remainingMillis < 30L * 1000L) {
                String title = (new StringBuilder()).append(timeoutThread.request.title).append("".equals(timeoutText) ? "" : (new StringBuilder(" (")).append(timeoutText).append(")").toString()).toString();
                timeoutThread.dialog.setTitle(title);
            } else {
                Toast.makeText(timeoutThread.activity, timeoutText, 0).show();
            }
        }
    }

    InputDialogActivity$6$1(InputDialogActivity$6 thread, long l, long l1) {
        timeoutThread = thread;
        remainingMillis = l;
        deadline = l1;
    }
}
