/*
 * Shows queued input requests from running flows one at a time as dialogs and hands each answer
 * back to its flow. enqueue appends a request to a static FIFO. The activity shows the head of the
 * queue, and every way out (OK, cancel, back, timeout or destruction) goes through onDialogResult,
 * which removes the request, writes "value" and "operation" into its execution variables, resumes
 * the flow and moves on to the next request. A request with a timeout gets a background thread
 * that counts down through a handler created on the UI thread. The result, dialogEnded and
 * activityDestroyed fields coordinate these callbacks.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.InputDialogType;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.util.Duration;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InputDialogActivity extends Activity {

    @NonNls
    private static final Logger logger = Logger.getLogger(InputDialogActivity.class.getName());

    /**
     * Static, so requests added by enqueue are found by onCreate of a later instance; the head is
     * the request currently shown.
     */
    @NotNull
    private static LinkedList pendingDialogs = new LinkedList();

    /**
     * The value OK reports: seeded with the request default, then updated by the text watcher or
     * the choice listener.
     */
    Object result;
    /**
     * True once the current dialog finished or the activity was destroyed; the timeout thread
     * polls it to stop.
     */
    boolean dialogEnded;
    /**
     * Once true, onDialogResult no longer shows the next dialog.
     */
    boolean activityDestroyed;

    /**
     * Only appends to the queue; nothing is shown until onCreate or the end of an earlier dialog
     * calls showNextDialog.
     */
    public static void enqueue(
            @NotNull String title,
            @NotNull InputDialogType type,
            @NotNull String prompt,
            @NotNull String inputValues,
            @NotNull String defaultValue,
            boolean timeoutEnabled,
            long timeout,
            @NotNull String defaultValueOnTimeout,
            @NotNull Flow flow,
            @NotNull FlowExecutionContext flowExecutionContext,
            @NotNull Connection connection,
            @NotNull Action action,
            @NotNull ActionNode actionNode,
            @NotNull ExecutionContext executionContext) {
        pendingDialogs.add(new FlowData(title, type, prompt, inputValues, defaultValue, timeoutEnabled, timeout, defaultValueOnTimeout, flow, flowExecutionContext, connection, action, actionNode, executionContext));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showNextDialog();
    }

    private void showNextDialog() {
        // An empty queue finishes the activity; this is also how it closes after the last answered
        // dialog.
        if (pendingDialogs.isEmpty()) {
            finish();
            return;
        }
        // Reads the head without removing it: the request stays first until onDialogResult removes
        // it, which the timeout thread uses to tell whether its dialog is still current.
        final FlowData request = (FlowData) pendingDialogs.getFirst();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(request.title);

        // Reset for each dialog, since the end of the previous one left it true.
        dialogEnded = false;

        if (request.type == InputDialogType.TEXT || request.type == InputDialogType.PASSWORD) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView textView = new TextView(this);
            textView.setText(request.prompt);
            linearLayout.addView(textView);

            EditText editText = new EditText(this);
            editText.setText(request.defaultValue);
            if (request.type == InputDialogType.PASSWORD) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // The default text is selected, so typing replaces it.
            editText.selectAll();
            editText.addTextChangedListener(new SimpleTextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    result = s.toString();
                }
            });
            linearLayout.addView(editText);

            builder.setView(linearLayout);

            // OK without any edit returns the default text.
            result = request.defaultValue;
        } else if (request.type == InputDialogType.SINGLE_CHOICE) {

            final ArrayList choices = CsvUtils.parseLine(request.inputValues);

            // indexOf gives -1 when the default is not among the choices, which leaves no item
            // checked.
            int checkedItem = choices.indexOf(request.defaultValue);

            builder.setSingleChoiceItems((CharSequence[]) choices.toArray(new String[choices.size()]), checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    result = choices.get(item);
                }
            });

            // OK without a tap returns the default, even if it is not among the choices.
            result = request.defaultValue;
        }
        // For any other type the dialog has only a title and buttons, and result keeps whatever
        // the previous dialog left in it.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                onDialogResult(dialog, request, "ok", result);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onDialogResult(dialog, request, "cancel", request.defaultValue);
            }
        });
        // A cancel by back key or a touch outside ends the request like the cancel button, with
        // the request's default value.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onDialogResult(dialog, request, "cancel", request.defaultValue);
            }
        });
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        dialog.show();

        if (request.timeoutEnabled) {

            // Created here on the UI thread, so posted runnables run there, where dialog and toast
            // calls belong.
            final Handler handler = new Handler();

            Thread timeoutThread = new Thread() {

                @Override
                public void run() {
                    // The deadline has 200 ms of slack; e.g. a 45000 ms timeout gives now + 45200,
                    // so the first tick posts a toast (over 30 s left) and the ticks inside the
                    // last 30 s update the title.
                    final long endTime = System.currentTimeMillis() + request.timeout + 200;

                    // Also stops once this request is no longer at the queue head, so the thread
                    // of an answered dialog cannot time out the next one.
                    while (System.currentTimeMillis() < endTime && !dialogEnded && pendingDialogs.peek() == request) {

                        final long remaining = endTime - System.currentTimeMillis();
                        handler.post(new Runnable() {

                            public void run() {
                                if (remaining >= 1000) {
                                    String timeoutText = getString(R.string.timeout_notification_text, Duration.format(endTime - System.currentTimeMillis(), true, false));
                                    String title;

                                    if (remaining < 30 * 1000L) {
                                        title = new StringBuilder()
                                                .append(request.title)
                                                .append("".equals(timeoutText) ? "" : " (" + timeoutText + ")")
                                                .toString();
                                        dialog.setTitle(title);
                                    } else {
                                        Toast.makeText(InputDialogActivity.this, timeoutText, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });

                        long sleepTime;
                        long remainingTime = endTime - System.currentTimeMillis();
                        if (remainingTime < 30 * 1000L) {
                            sleepTime = 1000L;
                        } else {
                            sleepTime = 10 * 1000L;
                        }
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    if (!dialogEnded) {
                        handler.post(new Runnable() {

                            public void run() {
                                // The head is checked again on the UI thread, because the dialog
                                // may have been answered between the loop exit and this runnable
                                // running.
                                if (pendingDialogs.peek() == request) {
                                    onDialogResult(dialog, request, "timeout", request.defaultValueOnTimeout);
                                }
                            }
                        });
                    }
                }
            };
            timeoutThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timeout thread's loop and keeps onDialogResult from opening another dialog on
        // a dying activity.
        dialogEnded = true;
        activityDestroyed = true;
        // Only the head request is ended here, without a dialog to dismiss; the others stay in the
        // static queue.
        if (!pendingDialogs.isEmpty()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "There are still " + pendingDialogs.size() + " processing. Cancelling first dialog.");
            }

            FlowData request = (FlowData) pendingDialogs.getFirst();
            onDialogResult(null, request, "cancel", request.defaultValueOnTimeout);
        }

        super.onDestroy();
    }

    /**
     * Common end of every dialog. A failure to dismiss is logged rather than thrown, so the flow
     * still resumes.
     */
    final void onDialogResult(@Nullable DialogInterface dialog, @NotNull FlowData request, @NotNull String operation, @NotNull Object value) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not close the dialog", e);
                }
            }
        }

        dialogEnded = true;
        // Removing the request lets showNextDialog move on to the next queued one.
        pendingDialogs.remove(request);

        // The variables are set before onActionEnd, so the flow's next step can read the answer
        // and how it ended.
        request.executionContext.getVariables().set("value", value);
        request.executionContext.getVariables().set("operation", operation);

        request.flow.onActionEnd(request.flowExecutionContext, request.connection, request.actionNode, request.action, null, request.executionContext);

        // After destruction the remaining requests stay queued.
        if (!activityDestroyed) {
            showNextDialog();
        }
    }

}
