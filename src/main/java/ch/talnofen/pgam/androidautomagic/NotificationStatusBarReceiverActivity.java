package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

/**
 * Started by a tap on a notification of NotificationStatusBarAction; it hands the action and its
 * extras (flow.name, title, message, notification_id) to the service and closes without a UI.
 */
public class NotificationStatusBarReceiverActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    // Any other action, or a null intent, starts no service, and the activity only closes.
    if (intent != null && "ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR".equals(intent.getAction())) {
      // As for shortcuts, a service the user has stopped is not restarted.
      if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stopped_by_user", false)) {
        Toast.makeText(this, R.string.service_stopped_by_user_toast, Toast.LENGTH_LONG).show();
      } else {
        Intent serviceIntent = new Intent(this, ActionManagerService.class);
        serviceIntent.setAction(intent.getAction());
        if (intent.getExtras() != null) {
          serviceIntent.putExtras(intent.getExtras());
        }
        startService(serviceIntent);

        // Cleared so a recreated activity does not send the tap again.
        setIntent(null);
      }
    }

    // super.onCreate runs on every path, after the intent has been handled.
    super.onCreate(savedInstanceState);
    // finish is called on every path, so the activity never stays on screen.
    finish();
  }
}
