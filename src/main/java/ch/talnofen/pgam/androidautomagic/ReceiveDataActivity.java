/*
 * Saves data shared into the app by an intent, either a stream or data URI or plain text, to a
 * file the user names, and can then offer the file to other apps through a send chooser. onCreate
 * reads the intent, fills in a default file name, restores the last directory and the attach
 * choice from the default shared preferences, and enables Save only when there is something to
 * write. Save goes through confirmOverwrite, then saveData, which picks saveFromUri or
 * saveFromText. Both show progress dialog 1, which onCreateDialog builds, and write the file in a
 * BackgroundTask. When it completes they dismiss that dialog, optionally call sendFile, call
 * rememberSettings and finish. The directory button opens FilePickerActivity with request code 9,
 * and its result comes back through onActivityResult.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.DialogUtils;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class ReceiveDataActivity extends Activity {
    @NonNls
    static final Logger logger = Logger.getLogger(ReceiveDataActivity.class.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String text = null;
        Uri uri = null;
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.receive_data_activity);

        // Gets the necessary ui widgets
        final EditText fileNameText = (EditText) findViewById(R.id.file_name_edit_text);
        final EditText directoryText = (EditText) findViewById(R.id.directory_edit_text);
        final Button filePickerButton = (Button) findViewById(R.id.file_picker_button);
        final CheckBox attachBox = (CheckBox) findViewById(R.id.attach_to_mail_check_box);
        // The box starts from the stored "attach_to_mail" preference, or checked when none was
        // saved; rememberSettings writes the value back after a successful save.
        attachBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("attach_to_mail", true));
        final Button saveButton = (Button) findViewById(R.id.save_button);
        // Save stays disabled unless the intent yields a URI or text, which is checked further
        // down.
        saveButton.setEnabled(false);
        final Button cancelButton = (Button) findViewById(R.id.cancel_button);

        // Read the received stream or text from the intent
        Intent intent = getIntent();
        if (intent != null) {
            final Parcelable streamData = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // The subject is used only as a fallback when no EXTRA_TEXT was given.
            if (text == null) {
                text = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            }

            // A Uri in EXTRA_STREAM takes precedence over the intent's data URI; when both a URI
            // and text arrive, saveData writes the URI content and the text is not saved.
            if (streamData instanceof Uri) {
                uri = (Uri) streamData;
            } else if (intent.getData() != null) {
                uri = intent.getData();
            }

            // default save file name
            if (uri != null) {
                // Example: a URI ending in /docs/report.csv gives the default name report.csv.
                fileNameText.setText(uri.getLastPathSegment());
            } else if (text != null) {
                fileNameText.setText("text.txt");
            }
        }

        // restore last used directory
        directoryText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("last_used_directory",
                Environment.getExternalStorageDirectory().getAbsolutePath()));

        // With nothing received, a message is shown but the activity stays open with Save
        // disabled.
        if ((uri == null) && (text == null)) {
            DialogUtils.showValidationMessage(this, getString(R.string.no_data_received_to_save));
        } else {
            saveButton.setEnabled(true);
        }

        // uri and text are reassigned above, so final copies are needed for the anonymous
        // listeners to capture them.
        final Uri finalUri = uri;
        final String finalText = text;

        filePickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ReceiveDataActivity.this, FilePickerActivity.class);

                String savePath = directoryText.getText().toString();
                // The directory-only picker options are passed only when a non-blank directory is
                // typed; otherwise the picker opens with no extras.
                if (!"".equals(savePath.trim())) {
                    i.putExtra("selectDirectories", true);
                    i.putExtra("showFoldersOnly", true);
                    i.putExtra("selectedFile", savePath);
                }

                // Request code 9 is the one onActivityResult checks for.
                startActivityForResult(i, 9);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String savePath = directoryText.getText().toString();
                File file = new File(savePath, fileNameText.getText().toString());

                // The box is read at click time, so the value saved by rememberSettings is the one
                // actually used for this save.
                confirmOverwrite(savePath, file, finalUri, finalText, attachBox.isChecked());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request leaves the directory field unchanged.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9)) {
            String selectedFilePath = data.getStringExtra("selectedFile");

            if (selectedFilePath != null) {
                EditText directoryText = (EditText) findViewById(R.id.directory_edit_text);
                directoryText.setText(selectedFilePath);
            }
        }
    }

    /**
     * When the target exists, the user must confirm with OK before saveData runs; the Cancel
     * listener is empty, so the dialog just closes and nothing is written. A new file is saved at
     * once.
     */
    final void confirmOverwrite(final String savePath, final File file, final Uri uri, final String text,
            final boolean attachToMail) {
        if (file.exists()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.file_already_exists_title).setMessage(R.string.file_already_exists_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveData(savePath, file, uri, text, attachToMail);

                        }

                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }

                    }).show();

        } else {
            saveData(savePath, file, uri, text, attachToMail);
        }
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog = null;
        // Only id 1, the indeterminate saving progress shown by both save paths, is built; any
        // other id returns null.
        if (id == 1) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.saving_progress_message));
        }

        return progressDialog;
    }

    final void saveData(final String savePath, final File file, final Uri uri, final String text,
            final boolean attachToMail) {
        // A URI wins over text, matching the default file name chosen in onCreate.
        if (uri != null) {
            saveFromUri(savePath, file, uri, attachToMail);
        } else {
            saveFromText(savePath, file, text, attachToMail);
        }
    }

    private void saveFromUri(final String savePath, final File file, final Uri uri, final boolean attachToMail) {
        InputStream inputStream;
        try {
            // The source is opened on the calling thread before the progress dialog appears, so an
            // open failure goes to the catch below with no dialog to dismiss.
            inputStream = getContentResolver().openInputStream(uri);
            showDialog(1);

            final InputStream stream = inputStream;

            new BackgroundTask() {

                @Override
                public Object compute() throws IOException {
                    return copyToFile();
                }

                public Void copyToFile() throws IOException {
                    IoUtils.copyToFile(stream, file);
                    return null;
                }

                @Override
                protected void onComplete() {
                    try {
                        // Dismissed first so the progress dialog also goes away on the error path.
                        dismissDialog(1);

                        getResult(); // to throw exception

                        if (attachToMail) {
                            // The chooser is started before finish, so the send step follows only
                            // a successful write.
                            sendFile(file);
                        }

                        rememberSettings(savePath, attachToMail);
                        finish();
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not save file", t);
                        }
                        DialogUtils
                                .showValidationMessage(ReceiveDataActivity.this, getString(R.string.could_not_save_file,
                                        t.getMessage()));
                    }
                }

            }.start();

        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not save file", e);
            }
            DialogUtils.showValidationMessage(this, getString(R.string.could_not_save_file, e.getMessage()));
        }
    }

    private void saveFromText(final String savePath, final File file, final String text, final boolean attachToMail) {
        showDialog(1);

        new BackgroundTask() {

            @Override
            public Object compute() throws IOException {
                return writeTextToFile();
            }

            public Void writeTextToFile() throws IOException {
                // The text is written with UTF-8 encoding.
                IoUtils.writeText(file, text, false, "utf-8");
                return null;
            }

            @Override
            protected void onComplete() {
                try {
                    dismissDialog(1);

                    getResult(); // to throw exception

                    if (attachToMail) {
                        sendFile(file);
                    }

                    rememberSettings(savePath, attachToMail);

                    finish();
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not save file", t);
                    }
                    DialogUtils.showValidationMessage(ReceiveDataActivity.this, getString(
                            R.string.could_not_save_file, t.getMessage()));
                }
            }

        }.start();

    }

    final void rememberSettings(String savePath, boolean attachToMail) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // A blank path removes the key, so the next onCreate falls back to the external storage
        // root.
        if ("".equals(savePath.trim())) {
            editor.remove("last_used_directory");
        } else {
            editor.putString("last_used_directory", savePath);
        }
        editor.putBoolean("attach_to_mail", attachToMail);
        // commit writes synchronously, so the settings are stored before the activity finishes.
        editor.commit();

    }

    final void sendFile(File file) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        final Resources res = getResources();

        // Any file is sent with a blank subject, a single-space body, a file URI stream and the
        // type text/csv.
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, " ");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("text/csv");

        final Intent chooser = Intent.createChooser(intent, res.getString(R.string.send_title));
        startActivity(chooser);
    }
}
