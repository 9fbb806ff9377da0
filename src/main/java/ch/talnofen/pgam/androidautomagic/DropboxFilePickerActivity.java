/*
 * Lets the user browse a Dropbox account and pick a file or folder path, which is returned to the
 * caller as the "selectedFile" extra with a leading slash. Paths are kept internally without the
 * leading slash, with the empty string meaning the root, and a slash is prepended only for display
 * and Dropbox calls. onCreate wires the list and buttons and then starts authentication on a
 * background task; stored tokens let listing start at once, otherwise the Dropbox login runs and
 * onResume completes it, saves the tokens and loads the directory. loadDirectory serves listings
 * from directoryCache or fetches metadata in the background, and showDirectory fills entriesByName
 * and the adapter. Creating and deleting run as progress tasks that drop the current directory's
 * cache entry and reload it.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.DropboxErrors;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.PathUtils;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;
import ch.talnofen.pgam.androidautomagic.util.ProgressTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DropboxFilePickerActivity extends Activity {

    @NonNls
    final static Logger LOG = Logger.getLogger(DropboxFilePickerActivity.class.getName());

    /**
     * Directory being listed, with no leading slash; "" is the root, and the create-folder code
     * relies on that to avoid a double slash.
     */
    @NotNull
    String currentDirectory;
    /**
     * Path shown under the list and returned by the OK button; it may name a folder as well as a
     * file.
     */
    @NotNull
    String selectedFile;

    @NotNull
    private ListView fileListView;

    /**
     * Holds full paths without a leading slash, plus the parentEntry sentinel as the first row
     * when not at the root.
     */
    @NotNull
    ArrayAdapter adapter;
    /**
     * Maps a directory path in internal form ("" for root) to the metadata Entry fetched for it,
     * so revisiting a directory needs no network call.
     */
    @NotNull
    HashMap directoryCache;
    /**
     * Maps each listed path to its Entry; it is never cleared, which works because keys are full
     * paths and so unique across directories.
     */
    @NotNull
    HashMap entriesByName;

    private boolean showFoldersOnly;
    private boolean selectDirectories;

    @Nullable
    private String regularFilePattern;

    @NotNull
    private TextView selectedFileTextView;

    /**
     * Sentinel row for "go up", compared by reference (==) throughout, so only this exact instance
     * marks the up row.
     */
    @NonNls
    @NotNull
    String parentEntry = "dot_dot_go_to_parent_file";

    /**
     * Assigned inside the background compute of startAuthentication, so Dropbox calls are only
     * valid after that task has run.
     */
    @NotNull
    DropboxAPI<AndroidAuthSession> session;

    /**
     * Set only while a login started in startAuthentication awaits its result in onResume, which
     * always clears it again.
     */
    @Nullable
    DropboxAPI<AndroidAuthSession> pendingSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        directoryCache = new HashMap();
        entriesByName = new HashMap();

        // Browsing starts at the root unless the intent supplies an initial selection below.
        String initialSelection = "";

        currentDirectory = initialSelection;
        showFoldersOnly = false;
        regularFilePattern = null;
        selectDirectories = false;

        setContentView(R.layout.file_picker);

        selectedFileTextView = (TextView) findViewById(R.id.selected_file_text_view);

        final Button okButton = (Button) findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("selectedFile", "/" + selectedFile);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Called before the intent is read so the label shows "/" even when no initial selection
        // is passed.
        setSelectedPath(currentDirectory);

        Intent intent = getIntent();
        if (intent != null) {
            selectDirectories = intent.getBooleanExtra("selectDirectories", false);
            showFoldersOnly = intent.getBooleanExtra("showFoldersOnly", false);
            if (intent.hasExtra("regularFilePattern")) {
                regularFilePattern = intent.getStringExtra("regularFilePattern");
            }
            if (intent.hasExtra("selectedFile")) {
                String initialPath = intent.getStringExtra("selectedFile");
                // Brought to the internal form, e.g. "/Docs/a.txt" becomes "Docs/a.txt", before
                // the parent directory is derived from it.
                if (initialPath.startsWith("/")) {
                    initialPath = initialPath.substring(1);
                }
                currentDirectory = PathUtils.getParentPath(initialPath);
                setSelectedPath(initialPath);
            }
        }

        fileListView = (ListView) findViewById(R.id.file_list_view);

        // Each row shows an icon, the last path segment, the size for files only and the modified
        // date for everything except the up row.
        adapter = new ArrayAdapter(this, R.layout.file_info_list_row, R.id.filename_text_view, new ArrayList()) {
            @Override
            public @Nullable View getView(final int position, @Nullable View convertView, @NotNull final ViewGroup parent) {
                // Reuses the recycled row when the list offers one and inflates a fresh row
                // otherwise.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.file_info_list_row, null);
                }
                final String item = (String) getItem(position);

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon_image_view);
                View row2 = convertView.findViewById(R.id.row2);
                // For the up row this is null, which is why each use of entry below is guarded by
                // the parentEntry check first.
                DropboxAPI.Entry entry = (DropboxAPI.Entry) entriesByName.get(item);
                if (item == parentEntry) {
                    icon.setImageResource(R.drawable.ic_menu_up);
                    row2.setVisibility(View.GONE);
                } else if (entry.isDir) {
                    icon.setImageResource(R.drawable.ic_menu_folder);
                    row2.setVisibility(View.GONE);
                } else {
                    icon.setImageResource(R.drawable.ic_menu_file);
                    row2.setVisibility(View.VISIBLE);
                }

                final CharSequence label = item == parentEntry ? getString(R.string.directory_up) : PathUtils.getFileName(item);
                TextView labelTextField = (TextView) convertView.findViewById(R.id.filename_text_view);
                labelTextField.setText(label);
                labelTextField.setEllipsize(TextUtils.TruncateAt.END);

                TextView size = (TextView) convertView.findViewById(R.id.size_text_view);
                if ((item != parentEntry) && !entry.isDir) {
                    size.setText(FormatUtils.formatSize(entry.bytes));
                } else {
                    size.setText("");
                }

                TextView lastModified = (TextView) convertView.findViewById(R.id.last_modified_text_view);
                if (item == parentEntry) {
                    lastModified.setText("");
                } else {
                    // Dropbox returns modified as a date string; RESTUtility.parseDate turns it
                    // into a Date so it can be formatted in milliseconds.
                    lastModified.setText(FormatUtils.formatDateTime(DropboxFilePickerActivity.this, RESTUtility.parseDate(entry.modified).getTime()));
                }

                return convertView;
            }
        };

        fileListView.setAdapter(adapter);

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, final View view, final int position, long id) {
                final String item = (String) adapter.getItem(position);

                // Going up moves the selection to the parent as well, so confirming at this point
                // returns the directory just entered.
                if (item == parentEntry) {
                    final String parentPath = PathUtils.getParentPath(currentDirectory);
                    setSelectedPath(parentPath);
                    loadDirectory(parentPath);
                } else if (((DropboxAPI.Entry) entriesByName.get(item)).isDir) {
                    setSelectedPath(item);
                    loadDirectory(item);
                } else {
                    setSelectedPath(item);
                }
            }

        });

        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, final View view, final int position, long id) {
                final String item = (String) adapter.getItem(position);

                // Returning false for the up row leaves the long press unconsumed, so it gets no
                // delete menu.
                boolean result = true;

                if (item != parentEntry) {
                    final CharSequence[] popupMenuItems = new CharSequence[]{
                            getString(R.string.delete),
                    };
                    final AlertDialog.Builder menuBuilder = new AlertDialog.Builder(DropboxFilePickerActivity.this)
                            .setTitle(R.string.popup_menu_title)
                            .setItems(popupMenuItems, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0 is the only menu entry, "delete"; any further
                                    // entries would need their own case here.
                                    switch (which) {
                                        case 0:
                                            showDeleteDialog(item);
                                            break;
                                    }
                                }
                            });

                    menuBuilder.show();
                } else {
                    result = false;
                }

                return result;
            }

        });

        // Runs last so that the adapter and listeners exist before any listing can arrive.
        startAuthentication();
    }

    /**
     * Builds the Dropbox session off the UI thread and either attaches stored tokens or hands back
     * a session that still needs a login.
     */
    private void startAuthentication() {
        setProgressBarIndeterminateVisibility(true);

        new BackgroundTask() {
            @Override
            public Object compute() {
                AppKeyPair appKeys = new AppKeyPair("pg123456789012", "pg123456789012");
                AndroidAuthSession authSession = new AndroidAuthSession(appKeys, Session.AccessType.DROPBOX);
                session = new DropboxAPI<AndroidAuthSession>(authSession);

                // Tokens are kept in the "Dropbox" preferences under "key" and "secret", the same
                // names onResume writes after a login.
                SharedPreferences prefs = getSharedPreferences("Dropbox", 0);
                String key = prefs.getString("key", null);
                String secret = prefs.getString("secret", null);

                // With either value missing a login is needed; the returned DropboxAPI wraps the
                // same AndroidAuthSession as session.
                if (key == null || secret == null) {
                    // Token not found in prefs, need to authenticate
                    DropboxAPI<AndroidAuthSession> tempSession = new DropboxAPI<AndroidAuthSession>(authSession);
                    return tempSession;
                } else {
                    session.getSession().setAccessTokenPair(new AccessTokenPair(key, secret));

                }

                // A null result tells onComplete that tokens were found and listing can start
                // right away.
                return null;
            }

            @Override
            protected void onComplete() {
                // Anything thrown here, including by getResult, shows a toast with the message, is
                // logged and closes the picker.
                try {
                    setProgressBarIndeterminateVisibility(false);
                    getResult();

                    // While login is pending, listing waits for onResume. Listing now would run
                    // without a token. The login starts here, on the UI thread, so that an
                    // onResume that comes before it doesn't take it for a failed one.
                    pendingSession = (DropboxAPI<AndroidAuthSession>) getResult();
                    if (pendingSession == null) {
                        loadDirectory(currentDirectory);
                    } else {
                        pendingSession.getSession().startAuthentication(DropboxFilePickerActivity.this);
                    }
                } catch (Throwable e) {
                    Toast.makeText(DropboxFilePickerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.log(Level.INFO, " Could not open Dropbox session", e);
                    }
                    finish();
                }
            }
        }.start();

    }

    /**
     * Restores the directory and selection saved below; loads that run afterwards use the restored
     * directory.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final String currentDirectoryFromSave = savedInstanceState.getString("currentDirectory");
        if (currentDirectoryFromSave != null) {
            currentDirectory = currentDirectoryFromSave;
        }
        final String selectedFileFromSave = savedInstanceState.getString("selectedFile");
        if (selectedFileFromSave != null) {
            setSelectedPath(selectedFileFromSave);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentDirectory", currentDirectory);
        outState.putString("selectedFile", selectedFile);
    }

    /**
     * Runs when returning from the Dropbox login, and also on every other resume, which the
     * pendingSession check filters out.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (pendingSession != null) {
            // A login that was cancelled or failed finishes the picker rather than leaving it
            // without a usable session.
            if (pendingSession.getSession().authenticationSuccessful()) {
                try {
                    // Completes the login; the resulting token pair is persisted so later starts
                    // of the picker skip the login.
                    pendingSession.getSession().finishAuthentication();
                    AccessTokenPair tokens = pendingSession.getSession().getAccessTokenPair();
                    SharedPreferences prefs = getSharedPreferences("Dropbox", 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("key", tokens.key);
                    edit.putString("secret", tokens.secret);
                    // commit writes synchronously, so the tokens are stored before the listing
                    // request below starts.
                    edit.commit();
                    Toast.makeText(this, R.string.dropbox_authentication_successful, Toast.LENGTH_LONG).show();
                    // Only now does session carry the fresh tokens, so the listing must follow
                    // this assignment.
                    session = pendingSession;
                    loadDirectory(currentDirectory);
                } catch (IllegalStateException e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "Problem authenticating", e);
                    }
                    Toast.makeText(this, R.string.dropbox_authentication_not_successful, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(this, R.string.dropbox_authentication_not_successful, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Cleared in every branch so a later resume doesn't process the same login a second time.
        pendingSession = null;
    }

    /**
     * Takes a path in internal form and shows it with a leading slash, e.g. "Docs/a.txt" appears
     * as "/Docs/a.txt".
     */
    private void setSelectedPath(@NotNull String newlySelectedFile) {
        selectedFile = newlySelectedFile;
        selectedFileTextView.setText("/" + newlySelectedFile);
    }

    /**
     * Clears the list first so that stale rows never show while a fetch is running, then fills it
     * from the cache or from Dropbox.
     */
    final void loadDirectory(final String path) {
        setTitle("Dropbox: /" + path);

        adapter.clear();

        final DropboxAPI.Entry directoryFromCache = (DropboxAPI.Entry) directoryCache.get(path);
        if (directoryFromCache != null) {
            showDirectory(directoryFromCache, path);
        } else {
            setProgressBarIndeterminateVisibility(true);

            new BackgroundTask() {
                @Override
                public Object compute() throws DropboxException {
                    // Paths are sent with a leading slash, and the fourth argument asks Dropbox to
                    // include the directory's contents.
                    final DropboxAPI.Entry directory = session.metadata("/" + path, -1, null, true, null);
                    return directory;
                }

                @Override
                protected void onComplete() {
                    try {
                        // A null result is rejected here so it takes the same error path as a
                        // failed request: log, toast and finish.
                        final DropboxAPI.Entry directory = (DropboxAPI.Entry) Preconditions.requireNonNullValue(getResult());
                        showDirectory(directory, path);
                    } catch (Throwable e) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, "Could not access path '" + path + "' on Dropbox.", e);
                        }
                        Toast.makeText(DropboxFilePickerActivity.this, R.string.dropbox_access_problem, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    // Runs after both branches of the try, so the spinner stops even when the
                    // picker is finishing.
                    setProgressBarIndeterminateVisibility(false);
                }
            }.start();
        }
    }

    /**
     * Fills entriesByName and the adapter from a listing, caches the listing and makes path the
     * current directory.
     */
    final void showDirectory(final DropboxAPI.Entry directory, final String path) {
        ArrayList<String> items = new ArrayList<String>();

        List<DropboxAPI.Entry> contents = directory.contents;
        for (DropboxAPI.Entry content : contents) {
            // Dropbox paths start with a slash; dropping it gives the internal form, e.g.
            // "/Docs/a.txt" becomes "Docs/a.txt".
            final String filename = content.path.substring(1);

            if (isVisibleEntry(content)) {
                items.add(filename);
                entriesByName.put(filename, content);
            }
        }

        directoryCache.put(path, directory);
        currentDirectory = path;

        adapter.clear();
        // The root has no parent, so the up row is added only below it, and being added before the
        // sort it stays on top.
        if (!"".equals(currentDirectory)) {
            adapter.add(parentEntry);
        }
        // Folders sort before files, and within each group names compare case-insensitively; "b"
        // folder, "A.txt" file and "a" folder order as a, b, A.txt.
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((String) o1, (String) o2);
            }

            public int compareEntries(String lhs, String rhs) {
                DropboxAPI.Entry left = (DropboxAPI.Entry) entriesByName.get(lhs);
                DropboxAPI.Entry right = (DropboxAPI.Entry) entriesByName.get(rhs);
                if (left.isDir == right.isDir) {
                    return lhs.compareToIgnoreCase(rhs);
                } else {
                    return left.isDir ? -1 : 1;
                }
            }
        });
        for (String item : items) {
            adapter.add(item);
        }
    }

    /**
     * Deleted entries are hidden, folders are hidden from nothing but their deletion, and files
     * are hidden when showFoldersOnly is set or their name fails the pattern.
     */
    private boolean isVisibleEntry(final DropboxAPI.Entry entry) {
        boolean result;
        if (entry.isDeleted || (showFoldersOnly && !entry.isDir)) {
            result = false;
        } else if (entry.isDir) {
            result = true;
        } else {
            if (regularFilePattern != null) {
                final String filename = PathUtils.getFileName(entry.path);
                // String.matches needs the whole name to match, so ".*\\.txt" accepts "a.txt" but
                // not "a.txt.bak".
                if (!filename.matches(regularFilePattern)) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 is the value onOptionsItemSelected switches on; the two must stay in step.
        MenuItem newFolderMenuItem = menu.add(Menu.NONE, 1, 0, R.string.menu_create_folder);
        newFolderMenuItem.setIcon(R.drawable.ic_menu_add);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case 1:
                showCreateFolderDialog("");
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Asks for a folder name and creates it inside the current directory; on failure the dialog
     * reopens with initialName.
     */
    final void showCreateFolderDialog(final String initialName) {
        final EditText text = new EditText(this);
        text.setText(initialName);
        text.setHint(R.string.create_folder_hint);
        final DialogInterface.OnClickListener onOkButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int whichButton) {
                final String folderName = text.getText().toString();
                new ProgressTask(DropboxFilePickerActivity.this, getString(R.string.progress_please_wait_message), false) {
                    @Override
                    public Object doInBackground() throws DropboxException {
                        String path;
                        // Builds a Dropbox path with a single leading slash, e.g. "/Reports" at
                        // the root and "/Docs/Reports" inside "Docs".
                        if ("".equals(currentDirectory)) {
                            path = "/" + folderName;
                        } else {
                            path = "/" + currentDirectory + "/" + folderName;
                        }

                        session.createFolder(path);
                        return null;
                    }

                    @Override
                    protected void onPostExecute() {
                        try {
                            getResult();
                        } catch (Throwable e) {
                            if (LOG.isLoggable(Level.WARNING)) {
                                LOG.log(Level.WARNING, "Could not create folder '" + folderName + "'", e);
                            }
                            // Server errors are turned into a readable message by DropboxErrors;
                            // other failures show their own message.
                            Toast.makeText(DropboxFilePickerActivity.this, getString(R.string.could_not_create_folder, e instanceof DropboxServerException ? DropboxErrors.getErrorMessage((DropboxServerException) e) : e.getMessage()), Toast.LENGTH_LONG).show();
                            showCreateFolderDialog(initialName);
                        }
                        // Removing the cached listing forces loadDirectory to fetch again, so a
                        // new folder shows up; this runs on success and failure alike.
                        directoryCache.remove(currentDirectory);
                        loadDirectory(currentDirectory);
                    }
                }.execute();
            }
        };
        new AlertDialog.Builder(DropboxFilePickerActivity.this)
                .setTitle(R.string.create_folder_title)
                .setView(text)
                .setPositiveButton(R.string.ok, onOkButtonClicked)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Confirms, then deletes the folder or file at path; both branches make the same call and
     * differ only in their texts and log messages.
     */
    final void showDeleteDialog(final String path) {
        if (((DropboxAPI.Entry) entriesByName.get(path)).isDir) {
            new AlertDialog.Builder(DropboxFilePickerActivity.this)
                    .setTitle(R.string.delete_folder_title)
                    .setMessage(getString(R.string.delete_folder_message, PathUtils.getFileName(path)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            new ProgressTask(DropboxFilePickerActivity.this, getString(R.string.progress_please_wait_message), false) {
                                @Override
                                public Object doInBackground() throws DropboxException {
                                    // The whole folder path is sent in one call; the current
                                    // directory is then reloaded without its cached listing.
                                    session.delete("/" + path);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute() {
                                    try {
                                        getResult();
                                    } catch (Throwable e) {
                                        if (LOG.isLoggable(Level.WARNING)) {
                                            LOG.log(Level.WARNING, "Could not delete folder '" + path + "'", e);
                                        }
                                        Toast.makeText(DropboxFilePickerActivity.this, getString(R.string.could_not_delete_folder, e.getMessage()), Toast.LENGTH_LONG).show();
                                    }
                                    // Reloads from Dropbox so the deleted folder drops out of the
                                    // list, whether or not the delete succeeded.
                                    directoryCache.remove(currentDirectory);
                                    loadDirectory(currentDirectory);
                                }
                            }.execute();

                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(DropboxFilePickerActivity.this)
                    .setTitle(R.string.delete_file_title)
                    .setMessage(getString(R.string.delete_file_message, PathUtils.getFileName(path)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            new ProgressTask(DropboxFilePickerActivity.this, getString(R.string.progress_please_wait_message), false) {
                                @Override
                                public Object doInBackground() throws DropboxException {
                                    // Same call as for folders; the path gets its leading slash
                                    // only here.
                                    session.delete("/" + path);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute() {
                                    try {
                                        getResult();
                                    } catch (Throwable e) {
                                        if (LOG.isLoggable(Level.WARNING)) {
                                            LOG.log(Level.WARNING, "Could not delete file '" + path + "'", e);
                                        }
                                        Toast.makeText(DropboxFilePickerActivity.this, getString(R.string.could_not_delete_file, e.getMessage()), Toast.LENGTH_LONG).show();
                                    }
                                    // Drops the cached listing before reloading, because a cache
                                    // hit would still show the deleted file.
                                    directoryCache.remove(currentDirectory);
                                    loadDirectory(currentDirectory);
                                }
                            }.execute();

                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();

        }
    }

}
