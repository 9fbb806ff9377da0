/*
 * Receives NFC tag scans and forwards the tag id to ActionManagerService without showing a screen.
 * If the stopped_by_user preference is unset, it reads the id query parameter from the intent's
 * URI and starts the service with a trigger action carrying that id. Every path ends in finish.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class NFCReceiverActivity extends Activity {

    @NonNls
    private static final Logger logger = Logger.getLogger(NFCReceiverActivity.class.getName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent in = getIntent();
        // Intents other than an NDEF discovery skip straight to finish.
        if (in != null && in.getAction() != null && in.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final boolean stoppedByUser = sharedPreferences.getBoolean("stopped_by_user", false);
            // While the user has stopped the service, a scan only shows a toast and triggers
            // nothing.
            if (stoppedByUser) {
                Toast.makeText(this, R.string.service_stopped_by_user_toast, Toast.LENGTH_LONG).show();
            } else {
                final Uri data = in.getData();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Got NFC intent with data " + data);
                }
                if (data != null) {
                    // For a URI whose query is id=kitchen, this yields kitchen. Without an id
                    // parameter, nothing is started.
                    final String id = data.getQueryParameter("id");
                    if (id != null) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Scanned NFC tag with id " + id);
                        }
                        final Intent intent = new Intent(this, ActionManagerService.class);
                        intent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NFC_TAG");
                        intent.putExtra("tag_id_list", id);
                        startService(intent);
                    }
                }

                // Replaces the handled intent so later getIntent calls return null. This happens
                // even when no id was found.
                setIntent(null);
            }
        }
        super.onCreate(savedInstanceState);

        finish();
    }
}
