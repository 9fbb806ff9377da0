/*
 * Ends the flashlight screen and removes its notification through a shared instance.
 * notificationId is static, so every instance sees the same id.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.NotificationManager;
import android.content.Context;

import ch.talnofen.pgam.androidautomagic.FlashlightActivity;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlashlightNotifications {  
  private static @Nullable Integer notificationId;
  public static final FlashlightNotifications INSTANCE = new FlashlightNotifications();

  public void cancelNotification(@NotNull ActionManagerService service) {
    // The activity is finished first, and the cancel call is skipped while no notification id is
    // stored.
    FlashlightActivity.finishAndRelease();
    
    if (notificationId != null) {
      NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(notificationId);
    }
  }

}
