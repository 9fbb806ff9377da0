/*
 * Imports a license file from the URI of the launching intent and then returns to the flow list.
 * An http or https URI is read from a URL stream, and any other URI is read through the content
 * resolver; either way the bytes are copied to the service's license file. On success it clears
 * the stopped-by-user preference and shows a toast; a failure is logged and shown as a toast. The
 * flow list is then started with an extra asking it to recheck the license, and this activity
 * finishes.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class LicenseImportActivity extends Activity {

    @NonNls
    private static final Logger logger = Logger.getLogger(LicenseImportActivity.class.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // never taken; keeps the checked exception of the catch clause below legal
            if (false) {
                throw (FileNotFoundException) null;
            }
            importLicense(getIntent());
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not import license", e);
            }
            Toast.makeText(getApplicationContext(), getString(R.string.could_not_import_license, e.getMessage()), Toast.LENGTH_LONG).show();
        }

        // NEW_TASK plus CLEAR_TOP brings an existing flow list to the top and drops the screens
        // above it.
        Intent intent = new Intent(LicenseImportActivity.this, FlowListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("recheck_license", true);

        startActivity(intent);

        finish();
    }

    private void importLicense(Intent intent) {
        // A missing intent or URI imports nothing and shows no message.
        if (intent != null) {

            Uri data = intent.getData();

            if (data != null) {

                try {
                    // The scheme comparison is case-sensitive, so only lowercase http and https
                    // are read through a URL stream.
                    String scheme = data.getScheme();

                    IoUtils.copyToFile("http".equals(scheme) || "https".equals(scheme)
                            ? new URL(data.toString()).openStream()
                            : getContentResolver().openInputStream(data),
                            ActionManagerService.getFile("license.license"));

                    Toast.makeText(getApplicationContext(), getString(R.string.license_imported), Toast.LENGTH_LONG).show();

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Reset only after a successful copy; commit writes the change synchronously.
                    editor.putBoolean("stopped_by_user", false);

                    editor.commit();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not import flows", e);
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.could_not_import_license, e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }

        // Cleared so that a later getIntent on this activity returns null and the same URI is not
        // imported again.
        setIntent(null);
    }
}
