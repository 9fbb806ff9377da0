/*
 * Starts ActionManagerService when the device finishes booting or external media is mounted,
 * unless the user has stopped it or starting after boot is turned off. Both settings are read from
 * the default shared preferences on every broadcast. The triggering action is passed to the
 * service as the "origAction" extra, and any other action is ignored.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BroadcastReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(@NotNull Context context, @Nullable Intent intent) {
        Log.d("AM_BroadcastReceiver", "received intent " + intent);
        if (intent != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing keys fall back to defaults: start after booting is on (true), and not
            // stopped by the user (false).
            boolean startAfterBooting = preferences.getBoolean("start_after_booting", true);
            boolean stoppedByUser = preferences.getBoolean("stopped_by_user", false);
            //noinspection UnusedDeclaration
            boolean tosAccepted = preferences.getBoolean("tos_accepted", false);
            // The user's stop flag overrides every action, so nothing starts while it is set, not
            // even at boot.
            if (stoppedByUser) {
                Log.d("AM_BroadcastReceiver", "stopped by user");
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                if (startAfterBooting) {
                    Intent serviceIntent = new Intent(context, ActionManagerService.class);
                    serviceIntent.putExtra("origAction", intent.getAction());
                    context.startService(serviceIntent);
                }
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                // Mounting media is gated by the same start-after-booting preference and starts
                // the service in the same way as the boot branch.
                if (startAfterBooting) {
                    Intent serviceIntent = new Intent(context, ActionManagerService.class);
                    serviceIntent.putExtra("origAction", intent.getAction());
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
