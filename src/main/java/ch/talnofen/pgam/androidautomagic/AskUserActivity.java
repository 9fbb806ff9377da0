/*
 * Shows queued yes/no questions one at a time as modal alert dialogs and passes each answer back
 * to the flow that asked it. Callers add entries with enqueueQuestion to a static list that every
 * instance of the activity shares. On creation the activity shows the head of that list. Each
 * button removes that entry, reports true or false through the flow's onConditionEnd with the
 * saved context objects, then shows the next question. When the list is empty the activity
 * finishes.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class AskUserActivity extends Activity {

    @NotNull
    static LinkedList<PendingUserQuestion> pendingQuestions = new LinkedList<PendingUserQuestion>();

    public static void enqueueQuestion(@NotNull String message, @NotNull Flow flow, @NotNull FlowExecutionContext flowExecutionContext,
                                       @NotNull Connection connection, @NotNull ch.talnofen.pgam.androidautomagic.condition.Condition condition, 
                                       @NotNull ConditionNode conditionNode, @NotNull ExecutionContext executionContext) {
        // Appends at the tail, so questions are asked in the order they were queued. It only
        // queues the question and does not start the activity.
        pendingQuestions.add(new PendingUserQuestion(message, flow, flowExecutionContext, connection, condition, conditionNode, executionContext));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the queue is already empty here, the activity finishes at once without showing
        // anything.
        showNextQuestion();
    }

    final void showNextQuestion() {
        if (pendingQuestions.isEmpty()) {
            finish();
        } else {
            // Peeks rather than removes, so the question stays queued while its dialog is open and
            // leaves the list only when a button is pressed.
            final PendingUserQuestion first = pendingQuestions.getFirst();
            // The dialog is not cancelable, so Back cannot dismiss it and every shown question
            // ends with either true or false.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.condition_ask_user_title)
                    .setMessage(first.message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Removed before the flow is told and before showNextQuestion runs, so
                            // the next call sees the following entry instead of showing this one
                            // again.
                            pendingQuestions.remove(first);
                            //noinspection unchecked
                            first.flow.onConditionEnd(first.flowExecutionContext, first.connection, first.conditionNode,
                                    first.condition, true, null, first.executionContext);
                            // Each answer opens the next dialog from inside the click handler,
                            // chaining questions until the list drains and finish is called.
                            showNextQuestion();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            pendingQuestions.remove(first);
                            //noinspection unchecked
                            first.flow.onConditionEnd(first.flowExecutionContext, first.connection, first.conditionNode,
                                    first.condition, false, null, first.executionContext);
                            showNextQuestion();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
