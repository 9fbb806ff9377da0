/*
 * On connection, replaces the parent's connect handling with a service configuration that asks for
 * every event type and feedback type from all packages. Everything else, including notification
 * handling, is inherited.
 */
package ch.talnofen.pgam.androidautomagic;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.accessibility.AccessibilityEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class AccessibilityService2
      extends AccessibilityService
{
   @NonNls
   private static final Logger logger = Logger.getLogger(AccessibilityService2.class.getName());

   @Override
   public void onServiceConnected()
   {
      if (logger.isLoggable(Level.FINE))
      {
         logger.log(Level.FINE, "AccessibilityService2 connected");
      }

      AccessibilityServiceInfo info = new AccessibilityServiceInfo();
      info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
      info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
      // Events of the same type are delivered at most once every 500 milliseconds.
      info.notificationTimeout = 500L;
      // A null package list means events from every package are received.
      info.packageNames = null;
      setServiceInfo(info);
   }

}
