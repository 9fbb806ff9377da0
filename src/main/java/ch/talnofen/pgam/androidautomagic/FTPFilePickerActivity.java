/*
 * Lets the user browse a remote FTP server and pick a file or directory, then returns the chosen
 * path to the caller as the "selectedFile" result extra, with a leading slash. Server, port,
 * username and filter options come from the launching intent, and a background task connects and
 * logs in before the starting directory is listed. Paths are kept relative to the server root
 * without a leading slash, with "" for the root, and "/" is put in front whenever the server is
 * addressed or a path is shown. Listings are cached per directory, and each FTPFile is indexed by
 * its full relative path so the adapter, sorting and click handlers can read it back. Creating a
 * folder or deleting an entry drops the current directory's cache entry and lists it again.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.PathUtils;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;
import ch.talnofen.pgam.androidautomagic.util.ProgressTask;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One activity instance holds at most one FTPClient, and every server call runs on a background or
 * progress task, with results handled back in completion callbacks.
 */
public class FTPFilePickerActivity extends Activity {

    @NonNls
    static final Logger logger = Logger.getLogger(FTPFilePickerActivity.class.getName());

    /**
     * Relative path of the directory on screen, with no leading slash and "" for the root;
     * showListing sets it only once a listing for the new directory is at hand.
     */
    @NotNull
    String currentDirectory;

    /**
     * Static, so it is not read from the intent here; openClient passes whatever value it holds at
     * login time.
     */
    @Nullable
    public static String password;

    /**
     * Null until the connection task completes and again after onDestroy; each server operation
     * below skips its call while it is null.
     */
    @Nullable
    public FTPClient client;

    /**
     * Maps a directory path to the unfiltered list of FTPFile objects the server returned, so
     * matchesFilter is applied again on every showListing.
     */
    @NotNull
    HashMap listingCache;

    /**
     * Maps a full relative entry path such as "pub/a.txt" to its FTPFile; showListing adds to it
     * and rows, sorting, clicks and deletion read from it.
     */
    @NotNull
    HashMap entryMap;

    /**
     * Holds the full relative paths of the visible entries, with the parent marker first when the
     * directory is not the root.
     */
    @NotNull
    ArrayAdapter<String> adapter;

    @Nullable
    String server;

    int port;

    @Nullable
    String username;

    private boolean showFoldersOnly;

    @Nullable
    private String filePattern;

    private boolean selectDirectoriesOnly;

    /**
     * Relative path without leading slash; the OK button returns it with "/" prepended.
     */
    @NotNull
    String selectedFile;

    @NotNull
    private TextView selectedFileView;

    @NotNull
    private ListView fileListView;

    /**
     * Marker placed in the adapter for the "go up" row; it has no entryMap entry, so every handler
     * tests for it before touching an FTPFile, and the tests compare by reference against this
     * same instance.
     */
    @NonNls
    @NotNull
    String parentEntryName = "dot_dot_go_to_parent_file";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        listingCache = new HashMap();
        entryMap = new HashMap();

        currentDirectory = "";
        showFoldersOnly = false;
        filePattern = null;
        selectDirectoriesOnly = false;

        setContentView(R.layout.file_picker);

        selectedFileView = (TextView) findViewById(R.id.selected_file_text_view);

        final Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Adds back the leading slash that all internal paths leave out, e.g. "pub/a.txt"
                // is returned as "/pub/a.txt".
                intent.putExtra("selectedFile", "/" + selectedFile);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Shows "/" for the root until the intent supplies a selection; setSelectedFile writes to
        // selectedFileView, so it must follow the lookup above.
        setSelectedFile(currentDirectory);

        Intent intent = getIntent();
        if (intent != null) {
            server = intent.getStringExtra("server");

            // Falls back to 21, the standard FTP control port, when the caller gives none.
            port = intent.getIntExtra("port", 21);

            username = intent.getStringExtra("username");

            selectDirectoriesOnly = intent.getBooleanExtra("selectDirectories", false);

            showFoldersOnly = intent.getBooleanExtra("showFoldersOnly", false);

            if (intent.hasExtra("regularFilePattern")) {
                filePattern = intent.getStringExtra("regularFilePattern");
            }

            // A preselected path such as "/pub/a.txt" loses its leading slash, and the listing
            // starts in the directory that PathUtils.getParentPath gives for it.
            if (intent.hasExtra("selectedFile")) {
                String selectedFile = intent.getStringExtra("selectedFile");
                if (selectedFile.startsWith("/")) {
                    selectedFile = selectedFile.substring(1);
                }
                currentDirectory = PathUtils.getParentPath(selectedFile);

                setSelectedFile(selectedFile);
            }
        }

        fileListView = (ListView) findViewById(R.id.file_list_view);

        // The list is built empty; rows are filled in by showListing once a listing arrives.
        adapter = new ArrayAdapter<String>(this, R.layout.file_info_list_row, R.id.filename_text_view, new ArrayList<String>() ) {
            @Nullable
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the list passes one, otherwise inflates a fresh
                // row.
                View rowView = (convertView == null) ? getLayoutInflater().inflate(R.layout.file_info_list_row, null) : convertView;

                String entryName = getItem(position);

                ImageView iconImageView = (ImageView) rowView.findViewById(R.id.icon_image_view);
                final View row2 = rowView.findViewById(R.id.row2);

                // Yields null for the parent marker, but the FTPFile is only dereferenced in
                // branches reached after the marker test.
                FTPFile ftpFile = (FTPFile)entryMap.get(entryName);

                // The second row, holding size and date, is shown only for regular files.
                if (entryName == parentEntryName) {
                    iconImageView.setImageResource(R.drawable.ic_menu_up);
                    row2.setVisibility(View.GONE);
                } else if (ftpFile.isDirectory()) {
                    iconImageView.setImageResource(R.drawable.ic_menu_folder);
                    row2.setVisibility(View.GONE);
                } else {
                    iconImageView.setImageResource(R.drawable.ic_menu_file);
                    row2.setVisibility(View.VISIBLE);
                }

                // Shows just the last path segment, while the adapter item keeps the full relative
                // path.
                String filename = (entryName == parentEntryName) ? getString(R.string.directory_up) : PathUtils.getFileName(entryName);

                TextView filenameTextView = (TextView) rowView.findViewById(R.id.filename_text_view);
                filenameTextView.setText(filename);
                filenameTextView.setEllipsize(TextUtils.TruncateAt.END);

                TextView sizeTextView = (TextView) rowView.findViewById(R.id.size_text_view);
                if (entryName == parentEntryName || ftpFile.isDirectory()) {
                    sizeTextView.setText("");
                } else {
                    sizeTextView.setText(FormatUtils.formatSize(ftpFile.getSize()));
                }

                TextView lastModifiedTextView = (TextView) rowView.findViewById(R.id.last_modified_text_view);
                if (entryName == parentEntryName) {
                    lastModifiedTextView.setText("");
                } else {
                    // Timestamp is formatted for the activity's locale settings through
                    // FormatUtils.
                    lastModifiedTextView.setText(FormatUtils.formatDateTime(FTPFilePickerActivity.this, ftpFile.getTimestamp().getTimeInMillis()));
                }

                return rowView;
            }
        };

        fileListView.setAdapter(adapter);
        // Tapping the marker goes up one level, tapping a directory opens it and also selects it,
        // and tapping a file only selects it, so either a directory or a file can end up as the
        // result.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                String entryName = adapter.getItem(position);

                if (entryName == parentEntryName) {
                    String newDir = PathUtils.getParentPath(currentDirectory);
                    setSelectedFile(newDir);
                    openDirectory(newDir);
                } else if (((FTPFile)entryMap.get(entryName)).isDirectory()) {
                    setSelectedFile(entryName);
                    openDirectory(entryName);
                } else {
                    setSelectedFile(entryName);
                }
            }
        });
        // Long press offers a one-item menu whose only choice, index 0, opens the delete
        // confirmation for that entry.
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                final String entryName = adapter.getItem(position);

                boolean hasMenu;

                if (entryName != parentEntryName) {
                    final String[] items = new String[]{
                            getString(R.string.delete)
                    };

                    final AlertDialog dialog = new AlertDialog.Builder(FTPFilePickerActivity.this)
                            .setTitle(R.string.popup_menu_title)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            showDeleteDialog(entryName);
                                            break;
                                        default:
                                    }
                                }
                            })
                            .show();
                    hasMenu = true;
                } else {
                    hasMenu = false;
                }

                // Returning true consumes the long press; for the marker it returns false and no
                // menu appears.
                return hasMenu;
            }
        });

        // A fresh instance has no client yet, so the connection is opened here and the first
        // listing follows from its completion.
        if (client == null) {
            connectAndOpen();
        }
    }

    /**
     * Shows the title-bar spinner, then connects on a background task; on completion the client is
     * stored and currentDirectory is listed, and any failure shows a toast and closes the
     * activity.
     */
    private void connectAndOpen() {
        setProgressBarIndeterminateVisibility(true);
        new BackgroundTask() {
            public FTPClient openClient() throws IOException {
                final FTPClient client = new FTPClient();
                final InetAddress ftpServerAddress = InetAddress.getByName(server);
                client.connect(ftpServerAddress, port);
                // A positive completion reply (2xx) to the connect means the server accepted the
                // session, so login, binary transfer mode and passive mode are set up in that
                // order.
                if (FTPReply.isPositiveCompletion(client.getReplyCode())) {

                    if (!client.login(username, password)) {
                        throw new AppException("Login failed");
                    }
                    if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
                        throw new AppException("Setting binary mode failed");
                    }
                    client.enterLocalPassiveMode();
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "FTP client successfully opened.");
                    }
                } else {
                    // The socket is closed before the refusal is reported, so a rejected
                    // connection does not leave it open.
                    client.disconnect();
                    throw new AppException("Connection to ftp://" + server + ":" + port + " refused");
                }
                return client;
            }

            @Override
            protected void onComplete() {
                try {
                    setProgressBarIndeterminateVisibility(false);
                    // Any Throwable raised by getResult, the cast or openDirectory lands in the
                    // catch below and ends the activity.
                    client = (FTPClient) getResult();
                    openDirectory(currentDirectory);
                } catch (Throwable t) {
                    Toast.makeText(FTPFilePickerActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, " Could not open FTP connection", t);
                    }
                    finish();
                }

            }

            @Override
            public Object compute() throws IOException {
                return openClient();

            }
        }.start();

    }

    /**
     * Runs after onCreate, so saved values replace the directory and selection that onCreate took
     * from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final String savedCurrentDirectory = savedInstanceState.getString("currentDirectory");
        if (savedCurrentDirectory != null) {
            currentDirectory = savedCurrentDirectory;
        }

        final String savedSelectedFile = savedInstanceState.getString("selectedFile");
        if (savedSelectedFile != null) {
            setSelectedFile(savedSelectedFile);
        }

    }

    /**
     * Stores both paths so a recreated activity can reopen the same directory with the same
     * selection.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("currentDirectory", currentDirectory);
        outState.putString("selectedFile", selectedFile);

    }

    /**
     * Keeps the field and the on-screen label in step; the label gets the leading slash, the field
     * does not.
     */
    private void setSelectedFile(@NotNull String path) {
        selectedFile = path;
        selectedFileView.setText("/" + path);
    }

    /**
     * Lists a directory from the cache when it is there, otherwise fetches it in the background; a
     * failed fetch logs, shows a toast and closes the activity.
     */
    final void openDirectory(final String directory) {
        setTitle("ftp://" + username + "@" + server + "/" + directory);

        // Clears the old rows right away so a slow fetch never shows the previous directory's
        // entries under the new title.
        adapter.clear();

        final ArrayList cachedValue = (ArrayList) listingCache.get(directory);
        if (cachedValue != null) {
            showListing(cachedValue, directory);
        } else {
            setProgressBarIndeterminateVisibility(true);
            new BackgroundTask() {
                // Returns an empty list when there is no client, which then shows an empty
                // directory rather than failing.
                public ArrayList listDirectory() throws IOException {
                    ArrayList entries = new ArrayList();
                    if (client != null) {
                        for (FTPFile ftpEntry : Arrays.asList(client.listFiles("/" + directory))) {
                            entries.add(ftpEntry);
                        }
                    }
                    return entries;
                }

                @Override
                public Object compute() throws IOException {
                    return listDirectory();
                }

                @Override
                protected void onComplete() {
                    try {
                        // A null result is turned into a failure by Preconditions, so it is
                        // reported like a server error.
                        final ArrayList entries = (ArrayList) Preconditions.requireNonNullValue(getResult());

                        showListing(entries, directory);
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not access path '" + directory + "' on the FTP server.", t);
                        }
                        Toast.makeText(FTPFilePickerActivity.this, R.string.ftp_access_problem, Toast.LENGTH_LONG).show();

                        finish();
                    }

                    // Runs after both success and failure, so the spinner is always hidden when
                    // the task ends.
                    setProgressBarIndeterminateVisibility(false);
                }
            }.start();
        }
    }

    /**
     * Turns raw entries into sorted, filtered paths for the adapter, caches the raw list and makes
     * directory the current one.
     */
    final void showListing(ArrayList entries, final String directory) {
        final ArrayList filteredEntryNames = new ArrayList();
        for (Object obj : entries) {
            FTPFile e = (FTPFile) obj;
            // Builds the full relative path, e.g. entry "a.txt" becomes "a.txt" in the root and
            // "pub/a.txt" under "pub".
            String entryName = ("".equals(directory)) ? e.getName() : directory + "/" + e.getName();
            if (matchesFilter(e)) {
                filteredEntryNames.add(entryName);
                entryMap.put(entryName, e);
            }
        }

        // Caches the unfiltered list so later visits to this directory skip the server.
        listingCache.put(directory, entries);
        currentDirectory = directory;

        adapter.clear();

        // The root has no parent, so the "up" row is added only below it.
        if (!"".equals(directory)) {
            adapter.add(parentEntryName);
        }

        // directories first, then case-insensitive by name
        Collections.sort(filteredEntryNames, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((String) o1, (String) o2);
            }

            // Directories sort before files; within each group the full paths are compared
            // ignoring case, and since they share the directory prefix this orders by name, e.g.
            // "pub/B" after "pub/a".
            public int compareEntries(String entryName1, String entryName2) {
                final FTPFile entry1 = (FTPFile) entryMap.get(entryName1);
                final FTPFile entry2 = (FTPFile) entryMap.get(entryName2);
                if (entry1.isDirectory() == entry2.isDirectory()) {
                    return entryName1.compareToIgnoreCase(entryName2);
                } else {
                    return entry1.isDirectory() ? -1 : 1;
                }
            }
        });

        for (Object sortedEntryName : filteredEntryNames) {
            adapter.add(sortedEntryName.toString());
        }
    }

    /**
     * showFoldersOnly hides every file; otherwise directories always pass, and files pass unless a
     * pattern is set and does not match.
     */
    private boolean matchesFilter(FTPFile entry) {
        final boolean matches;
        if (showFoldersOnly && !entry.isDirectory()) {
            matches = false;
        } else if (entry.isDirectory()) {
            matches = true;
        } else if (filePattern != null) {
            // String.matches needs the whole name to match, so a pattern ".*\.txt" accepts "a.txt"
            // but rejects "a.txt.bak".
            matches = entry.getName().matches(filePattern);
        } else {
            matches = true;
        }
        return matches;
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 is the value onOptionsItemSelected switches on.
        menu.add(0, 1, 0, R.string.menu_create_folder).setIcon(R.drawable.ic_menu_add);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                showCreateFolderDialog("");
                return true;
            default:
                // Unknown items are left for other handlers by returning false.
                return false;
        }
    }

    /**
     * Disconnect errors are only logged, and the client is cleared either way so no later callback
     * uses a closed connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not close ftp client ", e);
            }
        }

        client = null;
    }

    /**
     * Asks for a folder name and creates it inside currentDirectory on a progress task, then
     * invalidates and reloads that directory whether or not creation worked.
     */
    final void showCreateFolderDialog(final String initialText) {
        final EditText folderNameEditText = new EditText(this);
        folderNameEditText.setText(initialText);
        folderNameEditText.setHint(R.string.create_folder_hint);

        final AlertDialog createFolderDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.create_folder_title)
                .setView(folderNameEditText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String folderName = folderNameEditText.getText().toString();

                        new ProgressTask(FTPFilePickerActivity.this, getString(R.string.progress_please_wait_message), false) {
                            public Void createDirectory() throws IOException {
                                if (client != null) {
                                    // Builds an absolute server path, e.g. "new" becomes "/new" in
                                    // the root and "/pub/new" under "pub".
                                    final String newFolder = ("".equals(currentDirectory)) ? "/" + folderName : "/" + currentDirectory + "/" + folderName;
                                    client.makeDirectory(newFolder);
                                }
                                return null;
                            }

                            @Override
                            public Object doInBackground() throws IOException {
                                return  createDirectory();
                            }

                            @Override
                            protected void onPostExecute() {
                                try {
                                    getResult();
                                } catch (Throwable t) {
                                    if (logger.isLoggable(Level.WARNING)) {
                                        logger.log(Level.WARNING, "Could not create folder '" + folderName + "'", t);
                                    }
                                    Toast.makeText(FTPFilePickerActivity.this, getString(R.string.could_not_create_folder, t.getMessage()), Toast.LENGTH_LONG).show();

                                    // On failure the dialog reopens with the initial text, not the
                                    // name just typed.
                                    showCreateFolderDialog(initialText);
                                }

                                // Drops the cached listing first so openDirectory must fetch it
                                // from the server again.
                                listingCache.remove(currentDirectory);
                                openDirectory(currentDirectory);
                            }
                        }.execute();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(true)
                .create();
        createFolderDialog.show();
    }

    /**
     * Confirms and then removes the entry, choosing between removing a directory and deleting a
     * file from the FTPFile stored for its path.
     */
    final void showDeleteDialog(final String entryName) {
        final FTPFile entry = (FTPFile) entryMap.get(entryName);

        // Only called from the long-press menu, which the parent marker never reaches, so the map
        // lookup finds an FTPFile.
        if (entry.isDirectory()) {
            final AlertDialog deleteFolderDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_folder_title)
                    .setMessage(getString(R.string.delete_folder_message, entry.getName()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            new ProgressTask(FTPFilePickerActivity.this, getString(R.string.progress_please_wait_message), false) {
                                public Void removeDirectory() throws IOException {
                                    if (client != null) {
                                        // Entry names are relative, so "/" is prepended to address
                                        // the directory from the server root.
                                        client.removeDirectory("/" + entryName);
                                    }
                                    return null;
                                }

                                @Override
                                public Object doInBackground() throws IOException {
                                    return removeDirectory();
                                }

                                @Override
                                protected void onPostExecute() {
                                    try {
                                        getResult();
                                    } catch (Throwable t) {
                                        if (logger.isLoggable(Level.WARNING)) {
                                            logger.log(Level.WARNING, "Could not delete folder '" + entryName + "'", t);
                                        }
                                        Toast.makeText(FTPFilePickerActivity.this, getString(R.string.could_not_delete_folder, t.getMessage()), Toast.LENGTH_LONG).show();
                                    }

                                    // The listing is refreshed on success and on failure alike, so
                                    // the screen shows the server's actual state.
                                    listingCache.remove(currentDirectory);
                                    openDirectory(currentDirectory);
                                }
                            }.execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .create();
            deleteFolderDialog.show();
        } else {
            final AlertDialog deleteFileDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_file_title)
                    .setMessage(getString(R.string.delete_file_message, entry.getName()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            new ProgressTask(FTPFilePickerActivity.this, getString(R.string.progress_please_wait_message), false) {
                                public Void deleteFile() throws IOException {
                                    if (client != null) {
                                        // Same absolute path rule as for directories, e.g.
                                        // "pub/a.txt" is sent as "/pub/a.txt".
                                        client.deleteFile("/" + entryName);
                                    }
                                    return null;
                                }

                                @Override
                                public Object doInBackground() throws IOException {
                                    return deleteFile();
                                }

                                @Override
                                protected void onPostExecute() {
                                    try {
                                        getResult();
                                    } catch (Throwable t) {
                                        if (logger.isLoggable(Level.WARNING)) {
                                            logger.log(Level.WARNING, "Could not delete file '" + entryName + "'", t);
                                        }
                                        Toast.makeText(FTPFilePickerActivity.this, getString(R.string.could_not_delete_file, t.getMessage()), Toast.LENGTH_LONG).show();
                                    }

                                    // Invalidates and reloads currentDirectory, as the other write
                                    // operations do.
                                    listingCache.remove(currentDirectory);
                                    openDirectory(currentDirectory);
                                }
                            }.execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setCancelable(true)
                    .create();
            deleteFileDialog.show();
        }

    }
}
