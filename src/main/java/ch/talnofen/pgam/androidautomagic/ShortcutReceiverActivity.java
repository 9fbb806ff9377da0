/*
 * Handles a launched shortcut without showing any UI. For the TRIGGER_SHORTCUT action it starts
 * ActionManagerService with the same action and the trigger name, unless the preference
 * stopped_by_user is true, in which case it only shows a toast. Every other intent is ignored.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

public class ShortcutReceiverActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    if (intent != null) {
      if (intent.getAction() != null && intent.getAction().equals("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT")) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean stoppedByUser = sharedPreferences.getBoolean("stopped_by_user", false);
        if (stoppedByUser) {
          Toast.makeText(this, R.string.service_stopped_by_user_toast, Toast.LENGTH_LONG).show();
        } else {
          Intent serviceIntent = new Intent(this, ActionManagerService.class);
          serviceIntent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT");
          serviceIntent.putExtra("name", intent.getStringExtra("name"));
          startService(serviceIntent);

          setIntent(null);
        }
      }
    }

    // Reached for every intent; finish closes the activity at once, since it sets no content view.
    super.onCreate(savedInstanceState);
    finish();
  }

}
