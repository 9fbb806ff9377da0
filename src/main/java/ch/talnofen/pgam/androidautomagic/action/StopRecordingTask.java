/*
 * Does the run-time work of the stop-recording action in two phases. compute throttles and then
 * fetches the current recording properties. onComplete reads that result back, copies it into the
 * execution context, resolves placeholders in the project and task filters, and checks whether the
 * recording matches. On a match, it wakes the screen with a timed wake lock and starts the time
 * tracker's stop activity through an intent; otherwise nothing is sent. Each branch reports to
 * flow.onActionEnd, passing the exception when something failed.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PowerManager;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;
import ch.talnofen.pgam.androidautomagic.util.TimeRecorderSync;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;

import java.util.HashMap;
import java.util.logging.Level;

class StopRecordingTask extends BackgroundTask {

    final GleeoStopRecordingAction outer;
    final ActionManagerService service;
    final ExecutionContext executionContext;
    final Flow flow;
    final FlowExecutionContext flowExecutionContext;
    final Connection outgoingConnection;
    final Node node;

    StopRecordingTask(GleeoStopRecordingAction outer, ActionManagerService service, ExecutionContext executionContext, Flow flow, FlowExecutionContext flowExecutionContext, Connection outgoingConnection, Node node) {
        this.outer = outer;
        this.service = service;
        this.executionContext = executionContext;
        this.flow = flow;
        this.flowExecutionContext = flowExecutionContext;
        this.outgoingConnection = outgoingConnection;
        this.node = node;
    }

    @Override
    public Object compute() {
        return getVariables();
    }

    public HashMap getVariables() {
        TimeRecorderSync.throttleUpdate();
        return TimeRecorderSync.fetchRecordingProperties(service);
    }

    @Override
    protected void onComplete() {
        try {
            // Any exception raised here or later in this block, including a failed cast, is caught
            // below and ends the action with that error.
            HashMap recordingVariables = (HashMap) Preconditions.requireNonNullValue(getResult());

            // Runs first so the recording properties are already in the execution context when the
            // filters are formatted next.
            TimeRecorderSync.copyRecordingProperties(recordingVariables, executionContext);

            String filterProjectName = PlaceholderFormatter.format(executionContext, outer.projectFilter);
            String filterTaskName = PlaceholderFormatter.format(executionContext, outer.taskFilter);

            // The flags are inverted, so true means that filter applies. A false result, logged as
            // not recording, ends the action without error and sends nothing.
            final boolean desiredRecordingState = TimeRecorderSync.matchesRecordingFilter(flow, outer, recordingVariables, !outer.allProjects, filterProjectName, !outer.allTasks,
                    filterTaskName);
            if (!desiredRecordingState) {
                if (GleeoStopRecordingAction.LOG.isLoggable(Level.INFO)) {
                    GleeoStopRecordingAction.LOG.log(Level.INFO, LogFormat.describeItem(flow, outer) + " Gleeo Time Tracker is not recording. Ignoring action.");
                }
                flow.onActionEnd(flowExecutionContext, outgoingConnection, (ActionNode) node, outer, null, executionContext);
            } else {
                if (GleeoStopRecordingAction.LOG.isLoggable(Level.INFO)) {
                    GleeoStopRecordingAction.LOG.log(Level.INFO, LogFormat.describeItem(flow, outer) + " Sending stop recording to Gleeo Time Tracker. Projects: " + filterProjectName + ", Tasks: " +
                            filterTaskName);
                }

                // A dim-screen wake lock that also turns the screen on is acquired for 30000 ms,
                // that is 30 seconds, and kept on the action in outer.wakeLock.
                PowerManager powerManager = (PowerManager) executionContext.getActionManagerService().getSystemService(Context.POWER_SERVICE);
                WakeLockTracker wakeLock = new WakeLockTracker(service,
                        powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                LogFormat.describeItem(flow, outer)), LogFormat.describeItem(flow, outer)
                );
                wakeLock.acquire(30000L);
                outer.wakeLock = wakeLock;

                // Project and task extras are added only while that filter is active and carry the
                // placeholder-resolved names; the background flag is always sent.
                Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING");
                intent.setType("application/x-androidtimerecorder");
                if (!outer.allProjects) {
                    intent.putExtra("project.name", filterProjectName);
                }
                if (!outer.allTasks) {
                    intent.putExtra("task.name", filterTaskName);
                }
                intent.putExtra("go.to.background", outer.inBackground);
                // NEW_TASK is required because the activity is started from a service rather than
                // from an activity; the activity is also kept out of the recent-apps list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);
                try {
                    service.startActivity(intent);
                    flow.onActionEnd(flowExecutionContext, outgoingConnection, (ActionNode) node, outer, null, executionContext);
                } catch (ActivityNotFoundException e) {
                    if (GleeoStopRecordingAction.LOG.isLoggable(Level.SEVERE)) {
                        GleeoStopRecordingAction.LOG.log(Level.SEVERE, LogFormat.describeItem(flow, outer), e);
                    }
                    Resources resources = service.getResources();
                    service.showIntentNotification(resources.getString(R.string.gleeo_is_missing_title), resources.getString(R.string.gleeo_is_missing_message),
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder")));
                    flow.onActionEnd(flowExecutionContext, outgoingConnection, (ActionNode) node, outer, e, executionContext);
                }
            }
        } catch (Throwable e) {
            if (GleeoStopRecordingAction.LOG.isLoggable(Level.SEVERE)) {
                GleeoStopRecordingAction.LOG.log(Level.SEVERE, LogFormat.describeItem(flow, outer) + " Could not stop recording", e);
            }
            flow.onActionEnd(flowExecutionContext, outgoingConnection, (ActionNode) node, outer, e, executionContext);
        }
    }
}
