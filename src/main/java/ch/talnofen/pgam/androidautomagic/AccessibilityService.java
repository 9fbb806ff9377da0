/*
 * Watches accessibility events and turns notification events into intents for
 * ActionManagerService. An event is forwarded only when its type is 64, the action manager service
 * is available, at least one NotificationDisplayedTrigger is active, and its class name contains
 * "Notification". The static instance and running fields follow the lifecycle: onCreate sets them
 * and onDestroy clears them. The single-thread executor is shut down in onDestroy.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import ch.talnofen.pgam.androidautomagic.trigger.NotificationDisplayedTrigger;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class AccessibilityService
      extends android.accessibilityservice.AccessibilityService
{

   /**
    * Static, so other code can check whether the service is alive without holding a reference. It
    * is true from onCreate until onDestroy.
    */
   public static boolean running = false;

   @NonNls
   private static final Logger logger = Logger.getLogger(AccessibilityService.class.getName());

   public static boolean isRunning()
   {
      return running;
   }

   /**
    * Runs at most one task at a time and queues the rest without limit. With zero core threads, an
    * idle worker exits after one second.
    */
   private ThreadPoolExecutor executor = new ThreadPoolExecutor(0,
         1,
         1L,
         TimeUnit.SECONDS,
         new LinkedBlockingQueue<Runnable>());

   @Nullable
   public static AccessibilityService instance;

   @Override
   public void onServiceConnected()
   {
      if (logger.isLoggable(Level.FINE))
      {
         logger.log(Level.FINE, "AccessibilityService connected");
      }
   }

   @Override
   public void onCreate()
   {
      if (logger.isLoggable(Level.FINE))
      {
         logger.log(Level.FINE, "AccessibilityService created");
      }

      super.onCreate();

      instance = this;
      running = true;
   }

   @Override
   public void onAccessibilityEvent(final AccessibilityEvent event)
   {
      // 64 is the notification state changed event type
      if ((event.getEventType() == 64) && (ActionManagerServiceHolder.instance.getService() != null) && (NotificationDisplayedTrigger.activeCount > 0))
      {
         if (logger.isLoggable(Level.FINE))
         {
            logger.log(Level.FINE, "AccessibilityService detected a notification event: " + event);
         }

         CharSequence className = event.getClassName();

         // The null check keeps toString from failing. The match is a plain substring test, so any
         // class name containing "Notification" qualifies.
         if ((className != null) && className.toString().contains("Notification"))
         {
            Intent serviceIntent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_DISPLAYED");
            serviceIntent.setClass(this, ActionManagerService.class);

            List<CharSequence> textArrayList = event.getText();
            // The title is the first text entry, or an empty string when the list is null or
            // empty. A null first entry becomes the string "null".
            serviceIntent.putExtra("title", String.valueOf(textArrayList != null && !textArrayList.isEmpty() ? textArrayList.get(0) : ""));

            // If the event has no package name, String.valueOf sends the literal string "null".
            serviceIntent.putExtra("package_name", String.valueOf(event.getPackageName()));

            startService(serviceIntent);
         }
      }
   }

   @Override
   public void onInterrupt()
   {
   }

   @Override
   public void onDestroy()
   {
      try
      {
         // shutdownNow interrupts running tasks and drops queued ones. Exceptions are caught so
         // the static state below is still reset.
         executor.shutdownNow();
      }
      catch (Exception e)
      {
         if (logger.isLoggable(Level.SEVERE))
         {
            logger.log(Level.SEVERE, "Could not shutdown executor", e);
         }
      }
      instance = null;
      running = false;
      super.onDestroy();

      if (logger.isLoggable(Level.FINE))
      {
         logger.log(Level.FINE, "AccessibilityService destroyed");
      }
   }

}
