/*
 * A background countdown for one timed dialog. It posts a remaining-time notice to the handler,
 * sleeps, and repeats until the deadline passes or the activity marks the dialog ended. If the
 * dialog is still open at the end, it posts the timeout result. All UI work goes through the
 * handler, never this thread.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.os.Handler;

class InputDialogActivity$6 extends Thread {

    final InputDialogActivity activity;
    final AlertDialog dialog;
    final FlowData request;
    final Handler handler;

    InputDialogActivity$6(InputDialogActivity inputdialogactivity, FlowData flowdata, Handler handler1, AlertDialog alertdialog) {
        activity = inputdialogactivity;
        request = flowdata;
        handler = handler1;
        dialog = alertdialog;
    }

    public void run() {
        // Adds 200 ms of slack to the timeout; e.g. a 60000 ms timeout runs until now + 60200.
        long deadline = System.currentTimeMillis() + request.timeout + 200L;
        while (System.currentTimeMillis() < deadline && !activity.dialogEnded) {
            long remainingMillis = deadline - System.currentTimeMillis();
            handler.post(new InputDialogActivity$6$1(this, remainingMillis, deadline));

            int sleepTimeMillis;
            long remainingTimeMillis = deadline - System.currentTimeMillis();
            // Ticks every second in the last 30 s, so the title countdown updates each second;
            // before that it ticks every 10 s.
            if (remainingTimeMillis < 30L * 1000L) {
                sleepTimeMillis = 1000; // 1 s
            } else {
                sleepTimeMillis = 10 * 1000; // 10 s
            }
            try {
                Thread.sleep(sleepTimeMillis);
            } catch (InterruptedException interruptedexception) {
                return;
            }
        }

        // Checked again after the loop, because the loop also exits when the dialog ended.
        if (!activity.dialogEnded) {
            handler.post(new InputDialogActivity$6$2(this));
        }
    }

}
