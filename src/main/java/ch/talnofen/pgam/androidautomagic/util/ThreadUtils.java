/*
 * Sleeps the current thread and logs an interrupt instead of throwing it.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class ThreadUtils {
    @NonNls
    private static final Logger logger = Logger.getLogger(ThreadUtils.class.getName());

    private ThreadUtils() {
        // to prevent creation!
    }

    public static void sleep(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            // The sleep ends early, and the thread's interrupted flag stays cleared.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "ThreadUtils.sleep ", e);
            }
        }
    }
}
