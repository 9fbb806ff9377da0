/*
 * Keeps process-wide static state for a forced screen orientation (an overlay view attached to the
 * window manager, a notification id and a shown flag) and undoes it on request.
 * resetScreenOrientation first cancels the notification, then detaches the overlay. Both steps log
 * failures at SEVERE instead of throwing, so a caller never gets an exception from the reset.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class OrientationLock {

    /**
     * View attached to the window manager; null means there is nothing to remove, so a repeated
     * reset skips the removal step.
     */
    @Nullable
    private static View overlay;

    private static boolean notificationShown = false;

    private static int notificationId;

    @NonNls
    private static final Logger LOGGER = Logger.getLogger(OrientationLock.class.getName());

    private OrientationLock() {
    }

    public static void resetScreenOrientation(Context context) {
        cancelNotification(context);

        if (overlay != null) {
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(overlay);
                // Cleared only after removeView returns; if removal throws, the reference stays so
                // a later reset tries again.
                overlay = null;
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "Screen orientation reset to default.");
                }
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Could not reset the screen orientation", e);
                }
            }
        }
    }

    private static void cancelNotification(Context context) {
        if (notificationShown) {
            try {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Could not cancel the reset screen orientation"
                            + " notification", e);
                }
            }
            // Cleared even when cancel threw, so later resets skip the notification step.
            notificationShown = false;
        }
    }

}
