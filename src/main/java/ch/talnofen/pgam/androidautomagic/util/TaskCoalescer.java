/*
 * Debounces work. submit replaces any pending task and records the time; a daemon worker waits
 * until delayMillis pass with no new submit, then posts the last submitted task to the Handler.
 * pendingTask and lastTaskTime are shared between submitters and the worker under lock. stop ends
 * the worker loop and wakes it.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.os.Handler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaskCoalescer {
    @NonNls
    static final Logger logger = Logger.getLogger(TaskCoalescer.class.getName());
    boolean stopped;
    private long delayMillis;
    private transient long lastTaskTime;
    @Nullable
    private transient CoalescedTask pendingTask;
    @NotNull
    private final Object lock;
    private Thread worker;

    public TaskCoalescer(long delayMillis, @NotNull final Handler handler) {
        this.delayMillis = delayMillis;
        this.lock = new Object();

        // Keeps looping until stopped; takeNextTask returns null only after stop, and any
        // Throwable is logged so the loop keeps running.
        worker = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    try {
                        Runnable task = takeNextTask();
                        if (task != null) {
                            handler.post(task);
                        }
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "TaskCoalesceHelper.run ", t);
                        }
                    }
                }
            }
        });
        worker.setDaemon(true);
        worker.start();

    }

    public void stop() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Blocks until a task is pending and no new one has arrived for delayMillis. With a delay of
     * 500 and submits at 0 and 300 ms, only the second task is returned, at about 800 ms.
     */
    @Nullable
    public CoalescedTask takeNextTask() {
        synchronized (lock) {
            CoalescedTask task = null;
            while (!stopped) {
                try {
                    if (pendingTask == null) {
                        // A spurious or stop wake-up leaves pendingTask null, so the outer loop
                        // checks stopped again and waits again.
                        lock.wait();
                    }
                    if (pendingTask != null) {
                        // wait until no new task was submitted for delayMillis
                        long waitDelay = delayMillis - (System.currentTimeMillis() - lastTaskTime);
                        // Each new submit moves lastTaskTime forward, so the remaining wait is
                        // recomputed after every wake-up.
                        while (waitDelay > 0) {
                            lock.wait(waitDelay);
                            waitDelay = delayMillis - (System.currentTimeMillis() - lastTaskTime);
                        }
                        task = pendingTask;
                        pendingTask = null;
                        break;
                    }
                } catch (InterruptedException e) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER, "TaskCoalesceHelper.getNextTask ", e);
                    }
                }
            }
            return task;
        }
    }

    /**
     * Overwrites instead of queuing: an earlier task not yet posted is dropped, and the quiet
     * period starts over.
     */
    public void submit(@NotNull CoalescedTask task) {
        synchronized (lock) {
            lastTaskTime = System.currentTimeMillis();
            this.pendingTask = task;
            lock.notifyAll();
        }
    }

}
