/*
 * Covers the service's start and stop outside flow runs. It handles its own
 * RESET_SCREEN_ORIENTATION intent, starts on a boot or mounted-volume broadcast unless the user
 * stopped it, and keeps its foreground notification in step with a preference. It can also be
 * stopped and started from the menu. ActionManagerServiceHolder.instance is checked to see whether
 * a service is running. The "stopped_by_user" preference is shared state: the menu's stop sets it,
 * and the boot path reads it.
 */
package ch.talnofen.pgam.androidautomagic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.BroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's own intents, its start after booting, its foreground notification and its start and stop. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends EngineFixture {

  @Test
  public void resetScreenOrientationIsTakenWithoutAFault() {
    // Nothing in the program has locked the orientation; the service takes the intent and runs on.
    host.startService(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.RESET_SCREEN_ORIENTATION")
        .setClass(host.app, ActionManagerService.class));
    assertTrue(service.isInitialised());
  }

  @Test
  public void bootAndMountedStartTheServiceUnlessTheUserStoppedIt() {
    host.stopService();
    AppHost phone = new AppHost();
    // The boot broadcast alone is expected to start and initialise the service and load its four
    // sample flows.
    phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    phone.settle();
    ActionManagerService started = ActionManagerServiceHolder.instance.getService();
    assertNotNull(started);
    assertTrue(started.isInitialised());
    assertEquals(4, started.getFlows().size());

    phone.stopService();
    // Robolectric registers the manifest's receiver without its "file" data scheme, so its broadcast
    // misses a mounted volume's intent; Android hands that to the receiver which the manifest names.
    Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
    ResolveInfo receiver = phone.app.getPackageManager().queryBroadcastReceivers(mounted, 0).get(0);
    // Confirms that the manifest's receiver for the mounted intent is this class, so calling
    // onReceive directly below matches what Android would do.
    assertEquals(BroadcastReceiver.class.getName(), receiver.activityInfo.name);
    new BroadcastReceiver().onReceive(phone.app, mounted);
    phone.settle();
    assertNotNull(ActionManagerServiceHolder.instance.getService());

    // With start_after_booting off, PreferencesScreenTest sees no start.
    phone.stopService();
    // With this flag set, as the menu's stop sets it, a boot broadcast must leave the service
    // stopped.
    PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("stopped_by_user", true).commit();
    phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    phone.settle();
    assertNull(ActionManagerServiceHolder.instance.getService());
  }

  @Test
  public void foregroundNotificationFollowsItsPreference() {
    // The foreground notification that the service posted on start.
    Notification running = shadowOf(service).getLastForegroundNotification();
    assertEquals("The service is running", shadowOf(running).getContentText().toString());

    // Only the preference changes, without a restart, so the service must react to the change
    // while it runs.
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("foreground_service", false).commit();
    assertTrue(shadowOf(service).isForegroundStopped());
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("foreground_service", true).commit();
    assertFalse(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void menuStopsAndStartsTheService() {
    host.tap("Stop service");
    assertNull(ActionManagerServiceHolder.instance.getService());
    // Stopping from the menu records the choice, and the boot check above reads it.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("stopped_by_user", false));

    host.tap("Start service");
    ActionManagerService again = ActionManagerServiceHolder.instance.getService();
    assertTrue(again.isInitialised());
    assertTrue(host.texts().contains("Gleeo: weekly backup"));
  }
}
