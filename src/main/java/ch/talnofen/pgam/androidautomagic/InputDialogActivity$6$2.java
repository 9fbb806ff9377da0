/*
 * Posted when the countdown runs out; ends the request as "timeout" with its timeout default
 * value, which also dismisses the dialog.
 */
package ch.talnofen.pgam.androidautomagic;

class InputDialogActivity$6$2
        implements Runnable {

    final InputDialogActivity$6 timeoutThread;

    public void run() {
        timeoutThread.activity.onDialogResult(timeoutThread.dialog, timeoutThread.request, "timeout", timeoutThread.request.defaultValueOnTimeout);
    }

    InputDialogActivity$6$2(InputDialogActivity$6 thread) {
        timeoutThread = thread;
    }
}
