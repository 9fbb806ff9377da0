/*
 * Responds to the device-administrator state changes the system reports for this app. It shows a
 * short toast when admin rights are enabled and when they are disabled, and returns a warning text
 * that the system displays before the user confirms removing them.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AutomagicDeviceAdminReceiver extends DeviceAdminReceiver {

    private void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, context.getString(R.string.device_admin_enabled));
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.device_admin_disable_warning);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, context.getString(R.string.device_admin_disabled));
    }

}
