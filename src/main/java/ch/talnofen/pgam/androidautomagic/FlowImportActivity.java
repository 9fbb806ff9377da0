/*
 * Receives an import request, copies the content behind its data URI into memory and leaves it in
 * the static importedStream, then starts FlowListActivity with a new, cleared task and finishes. A
 * read failure is logged and shown as a toast, and the list activity is started in either case.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class FlowImportActivity extends Activity {

    @NonNls
    private static final Logger logger = Logger.getLogger(FlowImportActivity.class.getName());


    /**
     * Holds the copied import bytes for whoever reads them next; it is set only after a complete
     * copy, so a failed read leaves any earlier value as it was.
     */
    @Nullable
    public static InputStream importedStream;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Reading happens before the list activity starts, so importedStream is already filled
            // when that activity runs.
            readImportData(getIntent());
        } catch (final FileNotFoundException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not import flows", e);
            }
            Toast.makeText(getApplicationContext(), getString(R.string.could_not_import_flows, e.getMessage()),
                    Toast.LENGTH_LONG).show();
        }

        final Intent intent2 = new Intent(this, FlowListActivity.class);
        // NEW_TASK with CLEAR_TOP brings the list to the front and removes activities stacked
        // above it.
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent2);

        finish();
    }

    private void readImportData(@Nullable final Intent intent) throws FileNotFoundException {
        if (intent != null) {
            final Uri data = intent.getData();

            if (data != null) {
                try {
                    final InputStream inputStream = getContentResolver().openInputStream(data);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The copy is capped at 1048576 bytes; the whole content is buffered in memory
                    // so the source stream can be released.
                    IoUtils.copyLimited(inputStream, byteArrayOutputStream, 1048576L);
                    importedStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                } catch (final Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not import flows", e);
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.could_not_import_flows, e.getMessage()),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        // Clears the activity's intent after reading, so getIntent no longer returns the import
        // request.
        setIntent(null);
    }


}
