/*
 * Per-run state for executing one Flow: an execution counter, lists of pending and completed
 * items, results and collected exceptions, and a partial wake lock that keeps the CPU running. The
 * lock is acquired in the constructor, so it is held from the moment the context exists until
 * releaseWakeLock is called. Nothing here releases it automatically. The lists are plain mutable
 * ArrayLists that the getters return directly and the setters replace.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import android.content.Context;
import android.os.PowerManager;

import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class FlowExecutionContext {
    @NonNls
    private static final Logger LOG = Logger.getLogger(FlowExecutionContext.class.getName());

    private int executionCount = 0;

    @NotNull
    private ArrayList pendingItems = new ArrayList();

    @NotNull
    private ArrayList completedItems = new ArrayList();

    @NotNull
    private ArrayList results = new ArrayList();

    @NotNull
    private ArrayList exceptions = new ArrayList();

    @NotNull
    private WakeLockTracker wakeLock;

    /**
     * Volatile, so a change made on one thread through setDisposed is seen by other threads
     * reading isDisposed.
     */
    private volatile boolean disposed;

    public FlowExecutionContext(@NotNull ActionManagerService context, @NotNull Flow flow) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock tag and the tracker's label are both built from LogFormat.flowToString, so
        // both carry the same flow text.
        wakeLock = new WakeLockTracker(context, powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogFormat.flowToString(flow)), LogFormat.flowToString(flow));

        wakeLock.acquire();
        disposed = false;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }

    @NotNull
    public WakeLockTracker getWakeLock() {
        return wakeLock;
    }

    public int getExecutionCount() {
        return executionCount;
    }

    public void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    @NotNull
    public ArrayList getPendingItems() {
        return pendingItems;
    }

    public void setPendingItems(@NotNull ArrayList pendingItems) {
        this.pendingItems = pendingItems;
    }

    @NotNull
    public ArrayList getCompletedItems() {
        return completedItems;
    }

    public void setCompletedItems(@NotNull ArrayList completedItems) {
        this.completedItems = completedItems;
    }

    @NotNull
    public ArrayList getResults() {
        return results;
    }

    public void setResults(@NotNull ArrayList results) {
        this.results = results;
    }

    /**
     * Exceptions accumulate for the whole run; no method here removes them.
     */
    public void addException(@NotNull Throwable throwable) {
        exceptions.add(throwable);
    }

    @NotNull
    public ArrayList getExceptions() {
        return exceptions;
    }

    public void releaseWakeLock() {
        // Any Exception thrown while releasing is logged at SEVERE and swallowed, so a release
        // problem does not reach the caller.
        try {
            wakeLock.release(true);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not dispose flow execution context", e);
            }
        }
    }
}
