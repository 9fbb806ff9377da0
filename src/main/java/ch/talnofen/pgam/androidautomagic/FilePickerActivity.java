/*
 * Lets the user browse the device's directories, pick a file or folder, and hand its path back to
 * the caller as the "selectedFile" extra with RESULT_OK. onCreate reads the startup extras, wires
 * the buttons, the row adapter and the click handlers, then calls browseDirectory. browseDirectory
 * refills the shared adapter and sets currentDir. Taps move selectedFile and descend into folders.
 * Long presses offer open or delete, and the options menu offers folder creation. Each change to
 * the file system ends with browseDirectory(currentDir), so the list shows the new state.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;
import ch.talnofen.pgam.androidautomagic.util.PathUtils;
import ch.talnofen.pgam.androidautomagic.util.ProgressTask;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilePickerActivity extends Activity {

    /**
     * Name given to the parent-directory placeholder; it is never displayed, because getView shows
     * the directory_up string for that entry instead.
     */
    @NonNls
    private static final String DOT_DOT = "dot_dot";
    /**
     * Absolute path of the file system root; browseDirectory adds no parent entry when listing it.
     */
    @NonNls
    private static final String SLASH = "/";
    /**
     * Item id of the create-folder menu entry, matched again in onOptionsItemSelected.
     */
    private static final int OPTIONS_MENU_CREATE_FOLDER_ITEM = 1;

    @NonNls
    static final Logger logger = Logger.getLogger(FilePickerActivity.class.getName());
    // placeholder list entry for the parent directory, recognized by identity
    @NotNull
    File parentDirEntry = new File(DOT_DOT);
    /**
     * When true the listing filter drops every non-directory before regularFilePattern is even
     * consulted.
     */
    boolean showFoldersOnly;
    /**
     * Regular expression that a non-directory's whole name must match to be listed
     * (String.matches); null lists every file, and directories are never tested against it.
     */
    @Nullable
    String regularFilePattern;
    /**
     * Holds File objects: the parent placeholder first (except at the root), then the sorted
     * listing; browseDirectory clears and refills it.
     */
    @NotNull
    ArrayAdapter fileAdapter;
    /**
     * Path the OK button returns; it starts at the external storage root and then follows taps and
     * the startup extra.
     */
    @NotNull
    File selectedFile;
    /**
     * Directory being listed; it is set only by browseDirectory, and it is the base for going up
     * and for creating folders.
     */
    @NotNull
    File currentDir;
    private boolean selectDirectories;
    @NotNull
    private ListView fileListView;
    @NotNull
    private TextView selectedFileTextView;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState the saved instance state if the activity was restored or {@code null}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults used when the activity is started without extras: external storage root, every
        // entry shown.
        currentDir = Environment.getExternalStorageDirectory();
        showFoldersOnly = false;
        regularFilePattern = null;
        selectDirectories = false;
        setContentView(R.layout.file_picker);

        // Must be looked up before the updateSelectedFile call below, which writes into this view.
        selectedFileTextView = (TextView) findViewById(R.id.selected_file_text_view);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // getPath returns the path in the form the File was built with, so a selection
                // made from a relative startup extra comes back relative.
                intent.putExtra("selectedFile", selectedFile.getPath());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Until a startup extra says otherwise the selection is the storage root itself, so
        // pressing OK at once returns that folder.
        updateSelectedFile(currentDir);

        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            selectDirectories = startupIntent.getBooleanExtra("selectDirectories", false);
            showFoldersOnly = startupIntent.getBooleanExtra("showFoldersOnly", false);
            if (startupIntent.hasExtra("regularFilePattern")) {
                regularFilePattern = startupIntent.getStringExtra("regularFilePattern");
            }
            // A directory becomes the first listing; for anything else its parent is listed and
            // the file stays selected, e.g. "/sdcard/a/b.txt" lists "/sdcard/a" with b.txt
            // selected. A bare name such as "b.txt" has no parent, so the storage root stays
            // current. A path that does not exist is not a directory, so it takes the second
            // branch.
            if (startupIntent.hasExtra("selectedFile")) {
                File selectedFile = new File(startupIntent.getStringExtra("selectedFile"));
                if (selectedFile.isDirectory()) {
                    currentDir = selectedFile;
                } else {
                    File parentFileFile = selectedFile.getParentFile();
                    if (parentFileFile != null) {
                        currentDir = parentFileFile;
                    }
                }
                updateSelectedFile(selectedFile);
            }
        }

        fileListView = (ListView) findViewById(R.id.file_list_view);
        // The row layout and text id are passed to ArrayAdapter, but the getView override below
        // fills each row itself.
        fileAdapter = new ArrayAdapter(this, R.layout.file_info_list_row, R.id.filename_text_view, new ArrayList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View result;
                // Reuses a recycled row when the list offers one instead of inflating again.
                if (convertView == null) {
                    result = getLayoutInflater().inflate(R.layout.file_info_list_row, null);
                } else {
                    result = convertView;
                }

                File fileInfo = (File) getItem(position);

                ImageView iconImageView = (ImageView) result.findViewById(R.id.icon_image_view);
                View row2 = result.findViewById(R.id.row2);
                // The identity test comes first because the placeholder is a relative File, not a
                // real entry of the listed folder, so isDirectory on it would not describe the
                // parent.
                if (fileInfo == parentDirEntry) {
                    iconImageView.setImageResource(R.drawable.ic_menu_up);
                    row2.setVisibility(View.GONE);
                } else if (fileInfo.isDirectory()) {
                    iconImageView.setImageResource(R.drawable.ic_menu_folder);
                    row2.setVisibility(View.GONE);
                } else {
                    iconImageView.setImageResource(R.drawable.ic_menu_file);
                    row2.setVisibility(View.VISIBLE);
                }

                String filename;
                if (fileInfo == parentDirEntry) {
                    filename = getString(R.string.directory_up);
                } else {
                    filename = fileInfo.getName();
                }

                TextView filenameText = (TextView) result.findViewById(R.id.filename_text_view);
                filenameText.setText(filename);
                filenameText.setEllipsize(TextUtils.TruncateAt.END);

                TextView sizeTextView = (TextView) result.findViewById(R.id.size_text_view);
                // Only regular files show a size; formatSize receives the length in bytes.
                if (fileInfo.isDirectory() || (fileInfo == parentDirEntry)) {
                    sizeTextView.setText("");
                } else {
                    sizeTextView.setText(FormatUtils.formatSize(fileInfo.length()));
                }

                TextView lastModifiedTextView = (TextView) result.findViewById(R.id.last_modified_text_view);
                // The placeholder has no timestamp of its own, so its date field is blanked to
                // clear any text left in a recycled row.
                if (fileInfo == parentDirEntry) {
                    lastModifiedTextView.setText("");
                } else {
                    lastModifiedTextView.setText(FormatUtils.formatDateTime(FilePickerActivity.this, fileInfo.lastModified()));
                }

                return result;
            }
        };

        fileListView.setAdapter(fileAdapter);
        // A tap on the parent entry goes up a level unless currentDir has no parent; a folder is
        // selected and entered; a file is only selected.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                File item = (File) fileAdapter.getItem(position);

                if (item == parentDirEntry) {
                    File parentDir = currentDir.getParentFile();
                    if (parentDir != null) {
                        updateSelectedFile(parentDir);
                        browseDirectory(parentDir);
                    }
                } else {
                    if (item.isDirectory()) {
                        updateSelectedFile(item);
                        browseDirectory(item);
                    } else {
                        updateSelectedFile(item);
                    }
                }
            }
        });
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // Returning false for the placeholder leaves the long press unconsumed, so no menu
                // appears for it.
                boolean result = true;

                final File item = (File) fileAdapter.getItem(position);

                if (item == parentDirEntry) {
                    result = false;
                } else {
                    // The order sets the dialog indexes: 0 is open and 1 is delete, as the switch
                    // below expects.
                    final CharSequence[] items = {getString(R.string.open), getString(R.string.delete)};

                    new AlertDialog.Builder(FilePickerActivity.this)
                            .setTitle(R.string.popup_menu_title)
                            .setItems(items, new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Opening a folder from this menu browses into it
                                            // without changing selectedFile, unlike a plain tap.
                                            if (item.isDirectory()) {
                                                browseDirectory(item);
                                            } else {
                                                openFile(item);
                                            }
                                            break;
                                        case 1:
                                            confirmDelete(item);
                                            break;
                                        default:
                                            // never happens
                                            break;
                                    }
                                }
                            })
                            .show();
                }

                return result;
            }
        });

        browseDirectory(currentDir);
    }

    /**
     * Keeps the selection field and its label in step; every selection change in this class goes
     * through here.
     */
    private void updateSelectedFile(@NotNull File file) {
        selectedFile = file;
        selectedFileTextView.setText(file.getPath());
    }

    /**
     * Lists the folder through the filter below, stores it as currentDir, and rebuilds the adapter
     * with the optional parent entry followed by the sorted entries.
     */
    final void browseDirectory(@NotNull File directory) {
        setTitle(directory.getAbsolutePath());

        // A non-directory is kept only if showFoldersOnly is false and, when a pattern is set, its
        // name matches it completely.
        File[] fileInfoList = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean result = true;

                if (showFoldersOnly && !file.isDirectory()) {
                    result = false;
                } else if (!file.isDirectory() && (regularFilePattern != null)) {
                    result = file.getName().matches(regularFilePattern);
                }

                return result;
            }
        });

        // currentDir changes even when listFiles returns null (for example an unreadable folder),
        // leaving only the parent entry in the list.
        currentDir = directory;

        fileAdapter.clear();

        // Compares the absolute path, so the parent entry is left out only at "/" itself.
        if (!SLASH.equals(directory.getAbsolutePath())) {
            fileAdapter.add(parentDirEntry);
        }

        if (fileInfoList != null) {
            // Folders sort before files, and within each group names compare case-insensitively,
            // e.g. folder "Music", then "b.txt", then "C.txt".
            Arrays.sort(fileInfoList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    File leftFileInfo = (File) lhs;
                    File rightFileInfo = (File) rhs;

                    int result;
                    if (leftFileInfo.isDirectory() == rightFileInfo.isDirectory()) {
                        result = leftFileInfo.getName().compareToIgnoreCase(rightFileInfo.getName());
                    } else {
                        result = leftFileInfo.isDirectory() ? -1 : 1;
                    }
                    return result;
                }
            });
            for (File fileInfo : fileInfoList) {
                fileAdapter.add(fileInfo);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem createFolderItem = menu.add(0, OPTIONS_MENU_CREATE_FOLDER_ITEM, 0, R.string.menu_create_folder);
        createFolderItem.setIcon(R.drawable.ic_menu_add);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean result = true;

        // Only the create-folder item is handled; other ids return false so the framework can
        // process them.
        switch (item.getItemId()) {
            case OPTIONS_MENU_CREATE_FOLDER_ITEM:
                showCreateFolderDialog("");
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Asks before deleting. Confirmed folders are removed recursively inside a ProgressTask
     * showing a please-wait message, while files are deleted directly in the click handler. Both
     * paths report a failure as a log entry and a toast, then relist currentDir.
     */
    final void confirmDelete(final File fileToDelete) {
        if (fileToDelete.isDirectory()) {
            new AlertDialog.Builder(FilePickerActivity.this)
                    .setTitle(R.string.delete_folder_title)
                    .setMessage(getString(R.string.delete_folder_message, fileToDelete.getName()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ProgressTask(FilePickerActivity.this, getString(R.string.progress_please_wait_message), false) {
                                @Override
                                public Void doInBackground() throws IOException {
                                    IoUtils.deleteRecursively(fileToDelete);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute() {
                                    try {
                                        // A failure reported by getResult is logged and shown; the
                                        // listing is refreshed in either case.
                                        getResult();
                                    } catch (Throwable throwable) {
                                        if (logger.isLoggable(Level.WARNING)) {
                                            logger.log(Level.WARNING, "Could not delete folder '" + fileToDelete.getPath() + "'", throwable);
                                        }
                                        Toast.makeText(FilePickerActivity.this, getString(R.string.could_not_delete_folder, throwable.getMessage()), Toast.LENGTH_LONG).show();
                                    }

                                    browseDirectory(currentDir);
                                }
                            }.execute();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            })
                    .setCancelable(true)
                    .create().show();
        } else {
            new AlertDialog.Builder(FilePickerActivity.this)
                    .setTitle(R.string.delete_file_title)
                    .setMessage(getString(R.string.delete_file_message, fileToDelete.getName()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                IoUtils.deleteFile(fileToDelete);
                            } catch (IOException e) {
                                if (logger.isLoggable(Level.WARNING)) {
                                    logger.log(Level.WARNING, "Could not delete file '" + fileToDelete.getPath() + "'", e);
                                }
                                Toast.makeText(FilePickerActivity.this, getString(R.string.could_not_delete_file, e.getMessage()), Toast.LENGTH_LONG).show();
                            }
                            browseDirectory(currentDir);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            })
                    .setCancelable(true)
                    .create().show();
        }

    }

    /**
     * Prompts for a folder name, pre-filled with folderName, and creates that folder inside
     * currentDir.
     */
    private void showCreateFolderDialog(final String folderName) {
        final EditText text = new EditText(this);
        text.setText(folderName);
        text.setHint(R.string.create_folder_hint);

        new AlertDialog.Builder(this)
                .setTitle(R.string.create_folder_title)
                .setView(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The typed text is resolved against currentDir, e.g. "photos" while in
                        // /sdcard gives /sdcard/photos.
                        File newFolderFile = new File(currentDir, text.getText().toString());
                        try {
                            IoUtils.createDirectory(newFolderFile);
                        } catch (IOException e) {
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.log(Level.WARNING, "Could not create folder '" + newFolderFile.getPath() + "'", e);
                            }
                            Toast.makeText(FilePickerActivity.this, getString(R.string.could_not_create_folder, e.getMessage()), Toast.LENGTH_LONG).show();
                            // After a failure the dialog opens again, pre-filled with folderName
                            // as passed in rather than the typed text, and the list below is still
                            // refreshed.
                            showCreateFolderDialog(folderName);
                        }

                        browseDirectory(currentDir);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        })
                .setCancelable(true)
                .create().show();
    }

    /**
     * Offers an app chooser for an ACTION_VIEW intent on the file's URI, with the MIME type looked
     * up from the extension.
     */
    final void openFile(File file) {
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = Uri.fromFile(file);
        String fileExt = PathUtils.getExtension(file.getPath());
        // The first character is dropped and the rest lowercased before lookup, since MimeTypeMap
        // takes bare extensions; for example ".JPG" becomes "jpg" and maps to "image/jpeg".
        if (fileExt.length() > 0) {
            fileExt = fileExt.substring(1);
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt.toLowerCase());
        // An unknown extension falls back to a generic binary type, so the chooser is still
        // offered.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        openFileIntent.setDataAndType(fileUri, mimeType);

        startActivity(Intent.createChooser(openFileIntent, getString(R.string.open)));
    }

}
