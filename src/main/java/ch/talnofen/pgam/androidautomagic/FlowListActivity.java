/*
 * Runs the main screen, which lists flows in expandable groups, and controls the life of the
 * background ActionManagerService that owns those flows. onCreate checks the terms-of-service and
 * stopped-by-user preferences, then starts and binds the service. When the connection arrives,
 * updateFlowList uses the two layout flags to choose between the list layout, a no-service layout
 * and a flows-not-loaded layout. The activity registers itself as an ActionManagerListener, and
 * each service callback gives the adapter the service's flows again, together with the current
 * filter text. Long-click menus, options items and managed dialogs send edits to the service, and
 * the service's callbacks then redraw the list.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.errorreport.CrashReporter;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.logging.LogActivity;
import ch.talnofen.pgam.androidautomagic.persistence.FlowImportResult;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerListener;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.LocalBinder;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.PeriodicLocationUpdateTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.util.DialogUtils;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;
import ch.talnofen.pgam.androidautomagic.util.Sha1Utils;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowListActivity extends Activity implements ActionManagerListener {

    /**
     * Every log call below is guarded by isLoggable, so concatenated messages are only built when
     * that level is enabled.
     */
    @NonNls
    static final Logger logger = Logger.getLogger(FlowListActivity.class.getName());

    public static int REQUEST_FLOW_NEW = 3;
    public static int REQUEST_FLOW_IMPORT = 4;
    /**
     * Has the same value, 6, as the preferences item id used in onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    public static int MENU_PREFERENCES = 6;
    /**
     * Request code that openFlow and createNewFlow pass to startActivityForResult when they open
     * FlowActivity.
     */
    public static int REQUEST_EDIT_FLOW = 8;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and stopFlowService. While it
     * is null no flow may be touched, so most methods copy it into a final local and null-check
     * that copy; the listeners created inside them then keep a stable reference.
     */
    @Nullable
    ActionManagerService actionManager;

    /**
     * Filter panel, hidden until onSearchRequested. This field and the two after it are assigned
     * again by initListView whenever the list layout is inflated.
     */
    @NotNull
    View searchPanel;
    @NotNull
    EditText filterEditText;
    private Button clearFilterButton;

    /**
     * flowListAdapter is replaced on every updateFlowList call, so listeners read the field when
     * they run instead of keeping an older adapter.
     */
    ExpandableListView flowListView;
    FlowListAdapter flowListAdapter;

    /**
     * Records which alternate layout is on screen. showNoServiceLayout and
     * showFlowsNotLoadedLayout each set their own flag and clear the other, and showFlowList
     * clears both, so at most one is true. updateFlowList reads them to avoid setting the same
     * layout twice and to know when to switch back to the list.
     */
    private boolean noServiceShown;
    private boolean flowsNotLoadedShown;

    /**
     * Error text inserted into license dialogs 3, 4 and 6; when it is null those dialogs use the
     * generic unknown-error string.
     */
    @Nullable
    private String lastLicenseError;

    private boolean started;

    /**
     * When true, the close button of dialog 4, 5 or 6 also finishes the activity.
     */
    boolean finishOnDismiss;

    /**
     * The same instance is used for bindService and for every unbindService call; the framework
     * identifies the binding by this connection object.
     */
    @NotNull
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once binding completes, which can be well after startFlowService
        // has returned. The binder is cast to LocalBinder to reach the service object in-process,
        // and this activity then subscribes to the service's callbacks.
        public void onServiceConnected(ComponentName className, @NotNull IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            actionManager = binder.getService();

            actionManager.addServiceListener(FlowListActivity.this);

            // An initialised service gets the full list, a check for recent executions and
            // connectivity warnings. An uninitialised service is stopped again.
            if (actionManager.isInitialised()) {
                updateFlowList(actionManager.getFlows());

                updateRecentStatus();

                showConnectivityWarnings();
            } else {
                // Missing external storage is the only cause this code reports to the user before
                // it stops the service.
                if (!ActionManagerService.isExternalStorageAvailable()) {
                    Toast.makeText(FlowListActivity.this, getString(R.string.can_not_start_automagic_external_storage_is_not_available), Toast.LENGTH_LONG).show();
                }
                // stopFlowService also writes stopped_by_user as true, so the next onCreate shows
                // the no-service layout instead of starting the service.
                stopFlowService();
            }
        }

        // On Android this runs only when the connection is lost unexpectedly, not after
        // unbindService, which is why stopFlowService clears the state itself. Removing the
        // listener is wrapped in a try block because the service may already be unusable.
        public void onServiceDisconnected(ComponentName className) {
            if (actionManager != null) {
                try {
                    actionManager.removeServiceListener(FlowListActivity.this);
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could note remove listener", e);
                    }
                }
            }
            actionManager = null;
            // actionManager is now null, so this rebuilds an empty list and updateFlowList
            // switches to the no-service layout.
            resetFlowList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uncaught exceptions on every thread go to CrashReporter, which is given error.txt in the
        // app's private files directory. showErrorDialog receives the same file before the layout
        // is set.
        File file = getFileStreamPath("error.txt");
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(file));

        CrashReporter.showErrorDialog(FlowListActivity.this, file);

        setContentView(R.layout.flow_list_activity);

        initListView();

        // Resets the layout flags, because the layout set just above is the list layout.
        noServiceShown = false;
        flowsNotLoadedShown = false;
        started = false;

        // Both flags default to false when absent. A fresh install therefore gets the terms
        // dialog, and an upgrade with accepted terms starts the service unless the user stopped
        // it.
        boolean tosAccepted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tos_accepted", false);
        boolean stoppedByUser = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stopped_by_user", false);

        // Without accepted terms only dialog 1 is shown; its accept button later shows the splash
        // screen and starts the service.
        if (!tosAccepted) {
            showDialog(1);
        } else if (stoppedByUser) {
            // With no service bound, an empty map makes updateFlowList show the no-service layout
            // and its start button.
            updateFlowList(new HashMap<String, Flow>());

            new SplashScreenManager(this).showSplashScreenIfNeeded();
        } else {
            // The list fills in later, when onServiceConnected fires; until then the screen shows
            // the list layout with no adapter.
            startFlowService();

            new SplashScreenManager(this).showSplashScreenIfNeeded();
        }
    }

    /**
     * Finds and configures the views of the flow_list_activity layout. It is called from onCreate
     * and from showFlowList, because each setContentView creates new views and the old references
     * no longer point at the screen.
     */
    private void initListView() {
        flowListView = (ExpandableListView) findViewById(R.id.list);
        // A header view 2 pixels high, in a fixed colour, draws a line above the first group. As a
        // header it takes list position 0, ahead of the groups and flows.
        View listHeaderDummyView = new View(this);
        listHeaderDummyView.setMinimumHeight(2);
        listHeaderDummyView.setBackgroundColor(Color.parseColor("#3CC5F3"));
        flowListView.addHeaderView(listHeaderDummyView);
        // The scrolling cache is turned off, and a transparent drawable replaces the default
        // expand and collapse arrow.
        flowListView.setScrollingCacheEnabled(false);
        flowListView.setGroupIndicator(getResources().getDrawable(R.drawable.transparent));

        // The filter panel belongs to the list layout, so it is looked up and wired again each
        // time that layout is inflated.
        searchPanel = findViewById(R.id.search_panel);
        filterEditText = (EditText) findViewById(R.id.filter_edit_text);
        clearFilterButton = (Button) findViewById(R.id.clear_filter_button);

        // Every edit filters again: the adapter receives all the service's flows plus the new
        // text. Nothing happens while the adapter or the service is missing, for example before
        // the first connection.
        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                FlowListAdapter adapter = flowListAdapter;
                ActionManagerService actionManagerService = actionManager;
                if (adapter != null && actionManagerService != null) {
                    adapter.setData(FlowListActivity.this, actionManagerService.getFlows().values(), filterEditText.getText().toString());
                }
            }
        });

        // Clearing the text triggers the watcher above, which restores the unfiltered list; the
        // panel is then hidden and the soft keyboard closed.
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filterEditText.setText("");
                searchPanel.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterEditText.getWindowToken(), 0);
            }
        });
    }

    /**
     * Builds the managed dialogs by id: 1 is the terms of service, 2 a loading spinner, and 3 to 7
     * license problems. Activity caches a managed dialog after it first creates it, so each button
     * calls removeDialog with its id to discard the cached copy; the next showDialog then builds
     * it again with the current lastLicenseError. Any other id returns null.
     */
    @Nullable
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 3 reports a license-check problem with the store. Its positive button drafts a
        // support email with device info and the error text and lets the user choose a mail app.
        if (id == 3) {

            final String errorText;
            if (lastLicenseError != null) {
                errorText = lastLicenseError;
            } else {
                errorText = getString(R.string.license_unknown_error);
            }

            dialog = new AlertDialog.Builder(FlowListActivity.this)
                    .setTitle(R.string.license_google_play_problem_title)
                    .setMessage(getString(R.string.license_google_play_problem_message, errorText))
                    .setCancelable(false)
                    .setPositiveButton(R.string.report_license_problem_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Removing the dialog before starting the email keeps an outdated copy
                            // from being reused on the next showDialog(3).
                            removeDialog(3);

                            Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                            sendEmailIntent.setType("plain/text");
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Automagic] " + getString(R.string.license_google_play_problem_title));

                            // The Android ID is used only inside appendDeviceInfo, which writes a
                            // hex digest of it and not the raw value.
                            String androidId = Settings.Secure.getString(FlowListActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                            StringBuilder sb = new StringBuilder(100);
                            appendDeviceInfo(androidId, sb);
                            // errorText is captured when the dialog is built, so the email names
                            // the same error the dialog showed.
                            sb.append("Error: ").append(errorText).append('\n');
                            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                            startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.license_google_play_problem_title)));
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(3);
                        }
                    })
                    .create();

        } else if (id == 4) {

            // Dialog 4 reports that the app's own license is invalid. It uses the same email flow
            // as dialog 3, and its close button also honours finishOnDismiss.
            final String errorText;
            if (lastLicenseError != null) {
                errorText = lastLicenseError;
            } else {
                errorText = getString(R.string.license_unknown_error);
            }

            dialog = new AlertDialog.Builder(FlowListActivity.this)
                    .setTitle(R.string.license_automagic_invalid_title)
                    .setMessage(getString(R.string.license_automagic_invalid_message, errorText))
                    .setCancelable(false)
                    .setPositiveButton(R.string.license_invalid_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(4);

                            Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                            sendEmailIntent.setType("plain/text");
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Automagic] " + getString(R.string.license_automagic_invalid_title));

                            String androidId = Settings.Secure.getString(FlowListActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                            StringBuilder sb = new StringBuilder(100);
                            appendDeviceInfo(androidId, sb);
                            sb.append("Error: ").append(errorText).append('\n');
                            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                            startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.license_automagic_invalid_title)));
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(4);

                            // Lets a caller make this dialog a dead end that closes the screen, or
                            // leave the list usable after it.
                            if (finishOnDismiss) {
                                finish();
                            }
                        }
                    })
                    .create();

        } else if (id == 5) {
            // Dialog 5 reports a license bound to a different device. Its email carries device
            // info but no error text, because lastLicenseError is not read in this branch.
            dialog = new AlertDialog.Builder(FlowListActivity.this)
                    .setTitle(R.string.license_automagic_wrong_device_title)
                    .setMessage(getString(R.string.license_automagic_wrong_device_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.request_license_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(5);

                            Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                            sendEmailIntent.setType("plain/text");
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Automagic] " + getString(R.string.license_automagic_wrong_device_title));

                            String androidId = Settings.Secure.getString(FlowListActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                            StringBuilder sb = new StringBuilder(100);
                            appendDeviceInfo(androidId, sb);
                            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                            startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.license_automagic_wrong_device_title)));
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(5);

                            if (finishOnDismiss) {
                                finish();
                            }
                        }
                    })
                    .create();

        } else if (id == 6) {

            // Dialog 6 offers to request an evaluation license by email or to open the store page.
            // Both of those buttons finish the activity; only close depends on finishOnDismiss.
            final String errorText = (lastLicenseError != null ? lastLicenseError : getString(R.string.license_unknown_error));

            dialog = new AlertDialog.Builder(FlowListActivity.this)
                    .setTitle(R.string.request_eval_license_title)
                    .setMessage(getString(R.string.request_eval_license_message, errorText))
                    .setCancelable(false)
                    .setPositiveButton(R.string.request_eval_license_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(6);

                            Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                            sendEmailIntent.setType("plain/text");
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                            sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Automagic] " + getString(R.string.request_eval_license_title));

                            String androidId = Settings.Secure.getString(FlowListActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

                            StringBuilder sb = new StringBuilder(100);
                            appendDeviceInfo(androidId, sb);
                            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                            startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.request_eval_license_title)));

                            // The activity finishes right after the chooser is launched, so the
                            // user returns to the mail app rather than to this screen.
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.open_google_play_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(6);

                            // Opening the market URI can throw ActivityNotFoundException when no
                            // app handles it; the failure is only logged and the activity still
                            // finishes.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not open Google Play", e);
                                }
                            }

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(6);

                            if (finishOnDismiss) {
                                finish();
                            }
                        }
                    })
                    .create();

        } else if (id == 7) {
            // Dialog 7 reports an expired evaluation license. Each of its buttons finishes the
            // activity, so it never leads back to a usable list.
            dialog = new AlertDialog.Builder(FlowListActivity.this)
                    .setTitle(R.string.eval_license_expire_title)
                    .setMessage(getString(R.string.eval_license_expire_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.open_google_play_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The license file is deleted before the store is opened. A failed
                            // delete is logged and the remaining steps still run.
                            File licenseFile = ActionManagerService.getFile("license.license");
                            if (licenseFile.exists()) {
                                try {
                                    IoUtils.deleteFile(licenseFile);
                                } catch (IOException e) {
                                    if (logger.isLoggable(Level.SEVERE)) {
                                        logger.log(Level.SEVERE, "Could not delete expired license file", e);
                                    }
                                }
                            }

                            removeDialog(7);

                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not open Google Play", e);
                                }
                            }

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(7);

                            finish();
                        }
                    })
                    .create();

        } else if (id == 1) {

            // The terms text is HTML, and LinkMovementMethod makes its links tappable in this
            // custom view, which is shown instead of a plain message.
            TextView textView = new TextView(this);
            textView.setText(Html.fromHtml(getString(R.string.terms_of_service_message)));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setTextSize(20);
            textView.setPadding(30, 30, 30, 30);

            dialog = new AlertDialog.Builder(FlowListActivity.this)
                    .setTitle(R.string.terms_of_service_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        // Accepting stores tos_accepted and then does what onCreate skipped while
                        // the terms were open: it shows the splash screen and starts the service.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(1);

                            // commit writes synchronously, so the flag is on disk before the
                            // service starts.
                            PreferenceManager.getDefaultSharedPreferences(FlowListActivity.this).edit()
                                    .putBoolean("tos_accepted", true).commit();

                            new SplashScreenManager(FlowListActivity.this).showSplashScreenIfNeeded();

                            startFlowService();
                        }
                    })
                    .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                        // Declining stores tos_accepted as false and calls stopFlowService, which
                        // also writes stopped_by_user as true, before finishing; the next launch
                        // shows this dialog again.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(1);

                            PreferenceManager.getDefaultSharedPreferences(FlowListActivity.this).edit()
                                    .putBoolean("tos_accepted", false).commit();
                            stopFlowService();

                            finish();
                        }
                    })
                    .setCancelable(false)
                    .setView(textView)
                    .create();

        } else if (id == 2) {
            // Dialog 2 is an indeterminate spinner with an empty title that the user cannot
            // cancel.
            dialog = ProgressDialog.show(this, "", getString(R.string.loading_message), true, false);
        } else {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Appends the diagnostic block used by the license emails. Three blank lines first leave room
     * for the user's text; then come a hard-coded version string and premium flag, the package, a
     * device digest, build fields and OS version fields. The digest is the hex of Sha1Utils.sha1Of
     * over a fixed prefix joined to androidId; a null androidId becomes the text null through
     * string concatenation.
     */
    private void appendDeviceInfo(@Nullable String androidId, @NotNull StringBuilder sb) {

        sb.append('\n');
        sb.append('\n');
        sb.append('\n');
        sb.append("Version: ").append("1.12.0").append('\n');
        sb.append("Premium: ").append(false).append('\n');
        // getPackage returns a Package object, so its toString form is written, which includes a
        // package prefix before the name.
        sb.append("Package: ").append(FlowListActivity.class.getPackage()).append('\n');
        sb.append("Device: ").append(Sha1Utils.toHex(Sha1Utils.sha1Of("Automagic" + androidId))).append('\n');
        sb.append('\n');
        sb.append("Brand: ").append(Build.BRAND).append('\n');
        sb.append("Device: ").append(Build.DEVICE).append('\n');
        sb.append("Model: ").append(Build.MODEL).append('\n');
        sb.append("Id: ").append(Build.ID).append('\n');
        sb.append("Product: ").append(Build.PRODUCT).append('\n');
        sb.append('\n');
        sb.append("SDK: ").append(Build.VERSION.SDK).append('\n');
        sb.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');
        sb.append('\n');
    }

    /**
     * The central rebuild. It is called on connection, after flows load, on new intents, from the
     * not-loaded button and from resetFlowList. It offers to reload unverified flows, picks the
     * layout, installs a new adapter over the given map, handles a pending import and intent
     * extras, wires the long-click menus and restores expanded groups. Callers pass an empty map
     * to show an empty list while the service is absent or not ready.
     */
    private void updateFlowList(@NotNull Map<String, Flow> flows) {
        final ActionManagerService actionManagerService = actionManager;
        // An initialised service whose flows are not loaded gets a yes/no prompt, and the prompt
        // appears again on every call made in this state. Yes retries loadFlows(false); No stops
        // the service.
        if (actionManagerService != null && actionManagerService.isInitialised() && !actionManagerService.isFlowsLoaded()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.flow_verify_error_title)
                    .setMessage(R.string.flow_verify_error_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                actionManagerService.loadFlows(false);
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "Could not load flows", e);
                                }
                                // The toast shows the exception message, or the exception's class
                                // name when the message is null.
                                Toast.makeText(FlowListActivity.this, getString(R.string.could_not_load_flows, (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            stopFlowService();
                        }
                    })
                    .show();
        }

        // The layout is chosen in this order: no service or an uninitialised one gives the
        // no-service layout; flows that are not loaded, or loaded incompletely, give the
        // not-loaded layout. The flags keep repeated calls from setting the same layout again.
        if (actionManagerService == null) {
            if (!noServiceShown) {
                showNoServiceLayout();
            }
        } else if (!actionManagerService.isInitialised() && !noServiceShown) {
            showNoServiceLayout();
        } else if (!actionManagerService.isFlowsLoaded() && !flowsNotLoadedShown) {
            showFlowsNotLoadedLayout();
        } else if (!actionManagerService.isLoadComplete() && !flowsNotLoadedShown) {
            showFlowsNotLoadedLayout();
        }

        // Once the service is fully ready, an alternate layout is swapped back for the list.
        // showFlowList inflates new views, so this must run before the adapter is attached to
        // flowListView below.
        if (isServiceReady() && (noServiceShown || flowsNotLoadedShown)) {
            showFlowList();
        }

        // A new adapter over the given map's values is created on every call, so an adapter held
        // elsewhere goes stale.
        flowListAdapter = new FlowListAdapter(this, flows.values());
        flowListView.setAdapter(flowListAdapter);

        // A stream left in FlowImportActivity.importedStream is imported only once the service is
        // fully ready, and then cleared so a later rebuild does not import it again.
        if (isServiceReady() && FlowImportActivity.importedStream != null) {
            importFlows(FlowImportActivity.importedStream);
            FlowImportActivity.importedStream = null;
        }

        // A child click opens that flow in the editor, without copying it.
        flowListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Flow f = flowListAdapter.getChildFlow(groupPosition, childPosition);
                openFlow(f, false);
                return true;
            }
        });

        // The long-click menus are installed only when a service exists, because every entry acts
        // through it.
        if (actionManagerService != null) {

            flowListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // A Flow item gets the flow menu. Any other item is cast to String and treated
                    // as a group name, where null stands for the no-group group.
                    Object item = flowListView.getItemAtPosition(position);

                    if (item instanceof Flow) {
                        final Flow flow = (Flow) item;

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FlowListActivity.this);
                        dialogBuilder.setTitle(R.string.popup_menu_title);
                        // The array indices match the switch below: 0 toggle enabled, 1 edit, 2
                        // rename, 3 move to group, 4 copy and open, 5 delete, 6 send. Reordering
                        // this array means reordering the cases too.
                        final String[] menuItems = {
                                (flow.isEnabled() ? getString(R.string.disable) : getString(R.string.enable)),
                                getString(R.string.edit),
                                getString(R.string.rename),
                                getString(R.string.move_to_group),
                                getString(R.string.copy),
                                getString(R.string.delete),
                                getString(R.string.send_flow),
                        };
                        dialogBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        // The label above was chosen from the same isEnabled
                                        // value, so the item always does what it says.
                                        actionManagerService.setFlowEnabled(flow, !flow.isEnabled());
                                        break;
                                    case 1:
                                        openFlow(flow, false);
                                        break;
                                    case 2:
                                        showRenameFlowDialog(actionManagerService, FlowListActivity.this, flow, flow.getDisplayText());
                                        break;
                                    case 3:
                                        showMoveToGroupDialog(actionManagerService, flow);
                                        break;
                                    case 4:
                                        // Copy goes through openFlow with copy set, which adds a
                                        // disabled duplicate under a unique name before opening
                                        // it.
                                        openFlow(flow, true);
                                        break;
                                    case 5:
                                        showDeleteFlowDialog(flow);
                                        break;
                                    case 6:
                                        FlowSender.sendFlows(FlowListActivity.this, actionManagerService, Collections.singleton(flow));
                                        break;
                                }

                                // Redraws after any choice. Changes made later in the dialogs that
                                // open here arrive through the listener callbacks.
                                flowListAdapter.notifyDataSetChanged();
                            }
                        });
                        AlertDialog alert = dialogBuilder.create();
                        alert.show();
                    } else {
                        final String s = (String) item;
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FlowListActivity.this);
                        dialogBuilder.setTitle(R.string.popup_menu_title);
                        final String[] menuItems;
                        // The no-group group gets no delete item, so its menu has three entries;
                        // case 3 is also guarded by the null check below.
                        if (s == null) {
                            menuItems = new String[]{
                                    getString(R.string.menu_new_flow),
                                    getString(R.string.menu_send_flows),
                                    getString(R.string.rename_group),
                            };
                        } else {
                            menuItems = new String[]{
                                    getString(R.string.menu_new_flow),
                                    getString(R.string.menu_send_flows),
                                    getString(R.string.rename_group),
                                    getString(R.string.delete_group),
                            };
                        }

                        dialogBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        // The new flow is created in the long-pressed group, or in
                                        // no group when s is null.
                                        createNewFlow(s);
                                        break;
                                    case 1:
                                        // The send chooser starts with this group's flows already
                                        // checked.
                                        chooseFlowsToSend(actionManagerService.getFlowsByGroup(s));
                                        break;
                                    case 2:
                                        showRenameGroupDialog(actionManagerService, FlowListActivity.this, s);
                                        break;
                                    case 3:
                                        if (s != null) {
                                            showDeleteGroupDialog(actionManagerService, FlowListActivity.this, s);
                                        }
                                        break;
                                }

                                flowListAdapter.notifyDataSetChanged();
                            }
                        });
                        AlertDialog alert = dialogBuilder.create();
                        alert.show();
                    }

                    return true;
                }
            });
        }

        // A launching intent carrying flow.name opens that flow once the service is ready, and
        // see_log_toast adds a hint toast. An unknown name still shows the toast.
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("flow.name") != null && actionManagerService != null && isServiceReady()) {
            String flowName = intent.getStringExtra("flow.name");
            Flow flow = actionManagerService.getFlow(flowName);
            boolean seeLogMessage = intent.getBooleanExtra("see_log_toast", false);

            if (flow != null) {
                openFlow(flow, false);
            }

            if (seeLogMessage) {
                Toast.makeText(this, R.string.see_log_toast, Toast.LENGTH_LONG).show();
            }

            // Consumes the request so that later rebuilds, such as those from listener callbacks,
            // do not open the flow again.
            setIntent(null);
        }

        // Restores the expansion state saved by onPause, which is a CSV line of group display
        // names. Without a saved value, only the first group is opened. Any failure, such as an
        // unparsable line, is logged, and the groups expanded so far stay expanded.
        try {
            String expandedGroups = PreferenceManager.getDefaultSharedPreferences(this).getString("expanded_groups", null);
            if (expandedGroups != null) {
                List<String> groupList = CsvUtils.parseLine(expandedGroups);

                for (String group : groupList) {
                    // normalizeGroupName maps the no-group label back to null, so the ungrouped
                    // section is found again. Saved names whose group no longer exists return -1
                    // and are skipped.
                    int index = flowListAdapter.indexOfGroup(normalizeGroupName(group));
                    if (index != -1) {
                        flowListView.expandGroup(index);
                    }
                }
            } else {
                flowListView.expandGroup(0);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not restore list expansion state", e);
            }
        }
    }

    /**
     * Returns from an alternate layout to the list: it inflates the list layout, wires its views
     * again through initListView and clears both flags.
     */
    private void showFlowList() {
        setContentView(R.layout.flow_list_activity);
        initListView();

        noServiceShown = false;
        flowsNotLoadedShown = false;
    }

    /**
     * Shows the start-service screen. Its button clears stopped_by_user, so later launches start
     * the service automatically again, and then starts and binds the service.
     */
    private void showNoServiceLayout() {
        setContentView(R.layout.flow_list_activity_no_service);
        noServiceShown = true;
        flowsNotLoadedShown = false;

        ((Button) findViewById(R.id.start_service_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(FlowListActivity.this).edit()
                        .putBoolean("stopped_by_user", false).commit();
                startFlowService();
            }
        });
    }

    /**
     * Shows the flows-not-loaded screen. Its button runs updateFlowList again with an empty map,
     * which repeats the load prompt while the flows are still not loaded.
     */
    private void showFlowsNotLoadedLayout() {
        setContentView(R.layout.flow_list_activity_flows_not_loaded);
        flowsNotLoadedShown = true;
        noServiceShown = false;

        ((Button) findViewById(R.id.load_flows_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateFlowList(new HashMap<String, Flow>());
            }
        });
    }

    /**
     * True only when a service is bound and reports that it is initialised, that its flows are
     * loaded and that loading is complete. Menus, import, intent handling and saving on destroy
     * all wait for this.
     */
    private boolean isServiceReady() {
        return actionManager != null && actionManager.isInitialised() && actionManager.isFlowsLoaded() && actionManager.isLoadComplete();
    }

    /**
     * Shows a multi-choice list of every flow's display text, sorted without regard to case. An
     * entry starts checked when currentFlows has that text as a key. OK is enabled only while at
     * least one entry is checked; the checked names are mapped back to flows with getFlow and
     * handed to FlowSender.
     */
    private void chooseFlowsToSend(@NotNull HashMap<String, Flow> currentFlows) {
        final ActionManagerService actionManagerService = actionManager;
        if (actionManagerService != null) {
            ArrayList<String> displayTexts = new ArrayList<String>();
            for (Flow flow : actionManagerService.getFlows().values()) {
                displayTexts.add(flow.getDisplayText());
            }

            Collections.sort(displayTexts, String.CASE_INSENSITIVE_ORDER);

            final String[] flowNames = displayTexts.toArray(new String[displayTexts.size()]);

            final boolean[] states = new boolean[flowNames.length];

            for (int i = 0; i < flowNames.length; i++) {
                // The flow list is keyed by display text here. Example: a flow shown as Home is
                // pre-checked when currentFlows contains the key Home.
                states[i] = currentFlows.containsKey(flowNames[i]);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A one-element array lets the click listener reach the dialog, which exists only
            // after builder.create below.
            final AlertDialog[] alertDialogHolder = new AlertDialog[1];
            builder.setTitle(R.string.select_flows_title);
            builder.setMultiChoiceItems(flowNames, states, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The array passed to setMultiChoiceItems is updated here by hand, so states
                    // always mirrors the visible checks when OK reads it.
                    states[which] = isChecked;

                    // OK is enabled as soon as any box is checked and disabled again when the last
                    // check is cleared.
                    boolean anySelected = false;
                    for (boolean state : states) {
                        if (state) {
                            anySelected = true;
                            break;
                        }
                    }

                    alertDialogHolder[0].getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(anySelected);
                }
            });
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Set<Flow> selectedFlows = new HashSet<Flow>();

                    for (int i = 0; i < flowNames.length; i++) {
                        if (states[i]) {
                            selectedFlows.add(actionManagerService.getFlow(flowNames[i]));
                        }
                    }

                    FlowSender.sendFlows(FlowListActivity.this, actionManagerService, selectedFlows);
                }
            });

            alertDialogHolder[0] = builder.create();
            alertDialogHolder[0].show();

            // getButton returns the button only after show, so the initial enabled state is set
            // here. An empty currentFlows, as passed from the options menu, starts with OK
            // disabled.
            alertDialogHolder[0].getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!currentFlows.isEmpty());
        }
    }

    /**
     * Opens CatalogActivity with the URL from CatalogActivity.getCatalogUrl as the url extra.
     */
    private void openCatalog() {
        Intent catalogIntent = new Intent(this, CatalogActivity.class);
        catalogIntent.putExtra("url", CatalogActivity.getCatalogUrl());
        startActivity(catalogIntent);
    }

    /**
     * Imports flows from the stream through the service and shows an HTML summary with counts and
     * the names of imported and skipped duplicate flows. Nothing happens without a service. A
     * SecurityException produces the permission message; any other exception produces the
     * invalid-file message.
     */
    public void importFlows(@NotNull InputStream inputStream) {
        try {
            final ActionManagerService actionManagerService = actionManager;
            if (actionManagerService != null) {
                FlowImportResult result = actionManagerService.importFlows(inputStream);
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Imported flow statistic " + result);
                }

                // Each name becomes " - name<br />" so that Html.fromHtml puts one name per line.
                // Example: imported flows A and B give " - A<br /> - B<br />" with a count of 2.
                StringBuilder addedSb = new StringBuilder(100);
                for (String flowName : result.getImportedFlowNames()) {
                    addedSb.append(" - ").append(flowName).append("<br />");
                }

                StringBuilder skippedSb = new StringBuilder(100);
                for (String flowName : result.getDuplicateFlowNames()) {
                    skippedSb.append(" - ").append(flowName).append("<br />");
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.import_result_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setMessage(Html.fromHtml(getString(R.string.import_result_message,
                                result.getImportedFlowNames().size(), addedSb.toString(), result.getDuplicateFlowNames().size(), skippedSb.toString())));

                AlertDialog b = alert.create();
                b.show();

            }
        } catch (SecurityException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not import flows. Permission has been forbidden.", e);
            }
            // The catch for SecurityException comes before the general catch, so permission
            // failures get their own message instead of the invalid-file one.
            DialogUtils.showValidationMessage(this, getString(R.string.could_not_import_flows_due_to_permission_problem));
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not import flows", e);
            }
            DialogUtils.showValidationMessage(this, getString(R.string.could_not_import_flows_file_invalid));
        }
    }

    /**
     * A public static method that takes its own context and needs no activity instance. If
     * canRenameFlow accepts the new name, the service renames the flow by its current display
     * text. Otherwise a validation alert names the conflict, and its OK opens this dialog again
     * holding the rejected name for editing. Cancel does nothing.
     */
    public static void showRenameFlowDialog(@NotNull ActionManagerService actionManagerService, @NotNull Context context, @NotNull Flow flow, @NotNull final String flowName) {
        // A final alias of the parameter for the listeners below.
        final ActionManagerService actionManagerService1 = actionManagerService;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_flow_title);

        @NotNull final EditText nameText = new EditText(context);
        nameText.setText(flowName);
        nameText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(nameText);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = nameText.getText().toString();
                if (actionManagerService1.canRenameFlow(flow.getDisplayText(), newName)) {
                    actionManagerService1.renameFlow(flow.getDisplayText(), newName);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);

                    alert.setTitle(R.string.validation_title);
                    alert.setMessage(context.getString(R.string.flow_with_name_already_exists, newName));
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls itself again with the rejected text, so the user edits from
                            // what they typed instead of starting over.
                            showRenameFlowDialog(actionManagerService1, context, flow, newName);
                        }
                    });

                    AlertDialog b = alert.create();
                    b.show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = builder.create();
        // Forces the soft keyboard open together with the dialog, so the name field can be typed
        // into at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Renames a group. A null groupName, meaning the no-group group, opens with an empty field.
     */
    public void showRenameGroupDialog(@NotNull final ActionManagerService actionManagerService, @NotNull Context context, @Nullable final String groupName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_group_title);

        @NotNull final EditText nameText = new EditText(context);
        if (groupName != null) {
            nameText.setText(groupName);
        }
        nameText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(nameText);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = nameText.getText().toString();

                // Entering the no-group label turns into null, so that name can never be used for
                // a real group.
                newName = normalizeGroupName(newName);

                actionManagerService.renameFlowGroup(groupName, newName);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Asks for confirmation and then calls clearFlowGroup for the named group. It is only reached
     * with a non-null name.
     */
    public void showDeleteGroupDialog(@NotNull final ActionManagerService actionManagerService, @NotNull Context context, @NotNull final String groupName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_group_title);
        builder.setMessage(getString(R.string.delete_group_message, groupName));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                actionManagerService.clearFlowGroup(groupName);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists the existing groups, sorted with CaseInsensitiveComparator, with one entry for no
     * group. Picking the last entry assigns null; any other entry passes its text as the group
     * name. The New button opens showNewGroupDialog for the same flow.
     */
    final void showMoveToGroupDialog(final ActionManagerService actionManagerService, final Flow flow) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.move_to_group_title);
        ArrayList<String> groups = new ArrayList<String>(actionManagerService.getFlowGroups());
        Collections.sort(groups, new CaseInsensitiveComparator());

        // A null entry is added only when no group is null already.
        if (!groups.contains(null)) {
            groups.add(null);
        }

        final String[] groupArray = groups.toArray(new String[groups.size()]);

        // the last entry stands for "no group"
        groupArray[groupArray.length - 1] = getString(R.string.no_group_text);

        builder.setItems(groupArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The last index is matched by position rather than by the label text, so a real
                // group that happens to share the label's text is still kept apart.
                if (item == groupArray.length - 1) {
                    actionManagerService.setFlowGroup(flow, null);
                } else {
                    actionManagerService.setFlowGroup(flow, groupArray[item]);
                }
            }
        });

        builder.setNeutralButton(R.string.new_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showNewGroupDialog(actionManagerService, flow);
            }
        });

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    /**
     * Asks for a new group name and assigns the flow to that group. The text is normalized, so
     * typing the no-group label moves the flow out of every group.
     */
    public void showNewGroupDialog(@NotNull final ActionManagerService actionManagerService, @NotNull final Flow flow) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_group_title);

        @NotNull final EditText nameText = new EditText(this);
        nameText.setText("");
        nameText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(nameText);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newGroup = nameText.getText().toString();
                newGroup = normalizeGroupName(newGroup);
                actionManagerService.setFlowGroup(flow, newGroup);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Maps text entered by the user to the stored group value. Text that equals the no-group label
     * after trimming becomes null; anything else is returned untrimmed. Example: the label
     * followed by spaces gives null, while " Home " is kept as " Home ".
     */
    @Nullable
    private String normalizeGroupName(@NotNull String name) {
        String newName;
        if (name.trim().equals(getString(R.string.no_group_text))) {
            newName = null;
        } else {
            newName = name;
        }
        return newName;
    }

    /**
     * The inverse of normalizeGroupName, used for the saved expansion list: null becomes the
     * no-group label and every other name is returned as it is.
     */
    @Nullable
    private String displayGroupName(@Nullable String name) {
        String newName;
        if (name == null) {
            newName = getString(R.string.no_group_text);
        } else {
            newName = name;
        }
        return newName;
    }

    /**
     * Stores the new intent for the flow.name handling in updateFlowList, unless the user stopped
     * the service; then rebuilds the list if a service is bound.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stopped_by_user", false)) {
            setIntent(intent);
        }

        if (actionManager != null) {
            updateFlowList(actionManager.getFlows());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EDIT_FLOW && resultCode == Activity.RESULT_OK && actionManager != null) {
        }
    }

    /**
     * Opens a flow in FlowActivity by its display name, optionally copying it first. A copy gets a
     * unique name, keeps the group, starts disabled and is added to the service before the editor
     * opens it, because the editor looks flows up by name.
     */
    private void openFlow(@NotNull Flow flow, boolean copy) {
        final ActionManagerService actionManagerService = actionManager;
        if (actionManagerService != null) {
            if (copy) {
                Flow newFlow = new Flow(flow);

                String newName = flow.getDisplayText() + ' ' + getString(R.string.copy_suffix);

                String lastName = flow.getDisplayText() + ' ' + getString(R.string.copy_suffix);
                int num = 2;
                Set<String> flowNames = actionManagerService.getFlows().keySet();
                // Numbering starts at 2 and is appended straight onto the first candidate.
                // Example: copying Wifi with copy suffix S, when "Wifi S" and "Wifi S2" are both
                // taken, gives "Wifi S3".
                while (flowNames.contains(newName)) {
                    newName = lastName + num;
                    num++;
                }

                newFlow.setDisplayText(newName);
                newFlow.setGroup(flow.getGroup());
                // A copy starts disabled, so it never runs alongside its original until the user
                // enables it.
                newFlow.setEnabled(false);
                actionManagerService.addFlow(newFlow);

                flow = newFlow;
            }

            Intent intent = new Intent(this, FlowActivity.class);
            intent.putExtra("flow.name", flow.getDisplayText());
            intent.putExtra("copy", copy);
            startActivityForResult(intent, REQUEST_EDIT_FLOW);
        }
    }

    /**
     * Creates a disabled flow named with the prefix string plus the smallest free number starting
     * at 1, in the given group (null for none), adds it to the service and opens the editor.
     * Example: with prefix P, when P1 and P2 exist, the new flow is P3.
     */
    private void createNewFlow(@Nullable String group) {
        ActionManagerService actionManagerService = actionManager;
        if (actionManagerService != null) {
            Set<String> flowNames = actionManagerService.getFlows().keySet();

            int num = 1;
            String prefix = getString(R.string.flow_name_prefix);
            while (flowNames.contains(prefix + num)) {
                num++;
            }
            Flow flow = new Flow();
            flow.setDisplayText(prefix + num);
            flow.setEnabled(false);
            flow.setGroup(group);
            actionManagerService.addFlow(flow);

            Intent intent = new Intent(this, FlowActivity.class);
            intent.putExtra("flow.name", flow.getDisplayText());
            startActivityForResult(intent, REQUEST_EDIT_FLOW);
        }
    }

    /**
     * Builds a confirmation dialog from the checkbox_dialog layout. The checkbox starts checked,
     * and its state when OK is pressed is passed to removeFlow as the second argument.
     */
    private void showDeleteFlowDialog(final Flow flow) {
        final ActionManagerService actionManagerService = actionManager;
        if (actionManagerService != null) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(FlowListActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.delete_title);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.checkbox_dialog, null);

            TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_text_view);
            messageTextView.setText(getString(R.string.delete_flow_confirmation_message, flow.getDisplayText()));

            final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.check_box);
            checkBox.setText(R.string.delete_unused_triggers_conditions_actions);
            checkBox.setChecked(true);

            dialog.setView(dialogView);

            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    actionManagerService.removeFlow(flow, checkBox.isChecked());
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setCancelable(true);
            dialog.create().show();
        }
    }

    /**
     * Acts only after a list has been built once. Rebuilding with an empty map clears the rows and
     * routes to the layout that matches the service state.
     */
    final void resetFlowList() {
        if (flowListAdapter != null) {
            updateFlowList(new HashMap<String, Flow>());
        }
    }

    /**
     * The item ids are fixed numbers that onPrepareOptionsMenu and onOptionsItemSelected match; 82
     * is the manage submenu, which holds preferences, send, variables, startup, shutdown and log.
     */
    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 1, 0, R.string.menu_new_flow).setIcon(R.drawable.ic_menu_add);
        menu.add(0, 91, 0, R.string.menu_tutorial).setIcon(R.drawable.ic_menu_help);
        menu.add(0, 90, 0, R.string.menu_feedback).setIcon(R.drawable.ic_menu_two_people);
        menu.add(0, 92, 0, R.string.menu_catalog).setIcon(R.drawable.ic_menu_eye);
        SubMenu manageMenu = menu.addSubMenu(0, 82, 0, R.string.manage_menu).setIcon(R.drawable.ic_menu_manage);
        manageMenu.add(0, 6, 0, R.string.menu_preferences).setIcon(R.drawable.ic_menu_preferences);
        manageMenu.add(0, 83, 0, R.string.menu_send_flows).setIcon(R.drawable.ic_menu_send);
        manageMenu.add(0, 93, 0, R.string.menu_global_variables).setIcon(R.drawable.ic_menu_compose);
        manageMenu.add(0, 85, 0, R.string.menu_startup);
        manageMenu.add(0, 86, 0, R.string.menu_shutdown);
        manageMenu.add(0, 84, 0, R.string.menu_log).setIcon(R.drawable.ic_menu_show_list);

        return true;
    }

    /**
     * Runs before each display of the menu, so the enabled states follow the service's current
     * state.
     */
    @Override
    public boolean onPrepareOptionsMenu(@NotNull Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        // Preferences and the log need only an initialised service; new flow, catalog, send and
        // variables need a fully ready one.
        boolean serviceStarted = actionManager != null && actionManager.isInitialised();
        boolean serviceReady = isServiceReady();

        menu.findItem(1).setEnabled(serviceReady);
        menu.findItem(91).setEnabled(true);
        menu.findItem(90).setEnabled(true);
        menu.findItem(92).setEnabled(serviceReady);
        menu.findItem(6).setEnabled(serviceStarted);
        menu.findItem(83).setEnabled(serviceReady);
        menu.findItem(93).setEnabled(serviceReady);

        // Startup and shutdown are opposites: exactly one of them is enabled at any time.
        menu.findItem(85).setEnabled(!serviceReady);
        menu.findItem(86).setEnabled(serviceReady);
        menu.findItem(84).setEnabled(serviceStarted);

        return result;
    }

    /**
     * Dispatches by item id; an id not handled here returns false, leaving the item unconsumed.
     */
    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case 1:
                createNewFlow(null);
                break;
            case 6:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case 83:
                // An empty map opens the send chooser with nothing checked and OK disabled.
                chooseFlowsToSend(new HashMap<String, Flow>());
                break;
            case 87:
                removeUnusedItems();
                break;
            case 89:
                resetPreferences();
                break;
            case 84:
                startActivity(new Intent(this, LogActivity.class));
                break;
            case 85:
                startFlowService();
                break;
            case 86:
                stopFlowService();
                break;
            case 90:
                showFeedbackDialog();
                break;
            case 91:
                showTutorial();
                break;
            case 92:
                openCatalog();
                break;
            case 93:
                startActivity(new Intent(this, GlobalVariablesActivity.class));
                break;
            case 94:
                noOp();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    private void noOp() {
    }

    /**
     * Removes actions, conditions and triggers that no flow uses, except instances of
     * DoNothingAction and DoNothingCondition, which are kept even when unused. Each loop walks an
     * ArrayList copy, so the removals do not change the collection being iterated.
     */
    private void removeUnusedItems() {
        if (actionManager != null) {
            List<Action> actionList = new ArrayList<Action>(actionManager.getActions().values());
            for (Action action : actionList) {
                if (actionManager.getFlowsUsingAction(action).isEmpty()) {
                    if (!(action instanceof DoNothingAction)) {
                        actionManager.removeAction(action);
                    }
                }
            }

            List<Condition> conditionList = new ArrayList<Condition>(actionManager.getConditions().values());
            for (Condition condition : conditionList) {
                if (actionManager.getFlowsUsingCondition(condition).isEmpty()) {
                    if (!(condition instanceof DoNothingCondition)) {
                        actionManager.removeCondition(condition);
                    }
                }
            }

            List<Trigger> triggerList = new ArrayList<Trigger>(actionManager.getTriggers().values());
            for (Trigger trigger : triggerList) {
                if (actionManager.getFlowsUsingTrigger(trigger).isEmpty()) {
                    actionManager.removeTrigger(trigger);
                }
            }
        }
    }

    /**
     * Clears every default shared preference, including tos_accepted, stopped_by_user and
     * expanded_groups, and deletes the splash screen's version file.
     */
    private void resetPreferences() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        new SplashScreenManager(this).deleteVersionFile();
    }

    /**
     * Shows a six-page tutorial in a SwitchDialog; each page pairs a bold HTML title with an
     * inflated layout whose text view receives its text. Only the first page passes false after
     * the previous-button id, and only the last passes true after the next-button id.
     */
    private void showTutorial() {
        ArrayList<SwitchDialogPage> pages = new ArrayList<SwitchDialogPage>();

        pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + getString(R.string.tutorial_flow_title) + "</b>"),
                getLayoutInflater().inflate(R.layout.tutorial_screen_page_1, null), R.id.previous_button, false, R.id.next_button, false)
                .addText(R.id.tutorial_screen_page_1_text_view, getString(R.string.tutorial_content1)));

        pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + getString(R.string.tutorial_trigger_title) + "</b>"),
                getLayoutInflater().inflate(R.layout.tutorial_screen_page_2, null), R.id.previous_button, true, R.id.next_button, false)
                .addText(R.id.tutorial_screen_page_2_text_view, getString(R.string.tutorial_content2)));

        pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + getString(R.string.tutorial_condition_title) + "</b>"),
                getLayoutInflater().inflate(R.layout.tutorial_screen_page_3, null), R.id.previous_button, true, R.id.next_button, false)
                .addText(R.id.tutorial_screen_page_3_text_view, getString(R.string.tutorial_content3)));

        pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + getString(R.string.tutorial_action_title) + "</b>"),
                getLayoutInflater().inflate(R.layout.tutorial_screen_page_4, null), R.id.previous_button, true, R.id.next_button, false)
                .addText(R.id.tutorial_screen_page_4_text_view, getString(R.string.tutorial_content4)));

        pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + getString(R.string.tutorial_variables_title) + "</b>"),
                getLayoutInflater().inflate(R.layout.tutorial_screen_page_5, null), R.id.previous_button, true, R.id.next_button, false)
                .addText(R.id.tutorial_screen_page_5_text_view, getString(R.string.tutorial_content5)));

        pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + getString(R.string.tutorial_variables_title) + "</b>"),
                getLayoutInflater().inflate(R.layout.tutorial_screen_page_6, null), R.id.previous_button, true, R.id.next_button, true)
                .addText(R.id.tutorial_screen_page_6_text_view, getString(R.string.tutorial_content6)));

        SwitchDialog dialog = new SwitchDialog(this, pages);
        dialog.show();
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher_automagic_symbols_g);
    }

    /**
     * Yes sends feedback with device info and attachments, and No sends it without them; both go
     * through sendFeedbackEmail.
     */
    private void showFeedbackDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendFeedbackEmail(true);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendFeedbackEmail(false);
                    }
                });

        alertBuilder.setCancelable(true);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Builds a feedback email whose body is the feedback message string with an optional device
     * block inserted. That block matches appendDeviceInfo without the device digest. With
     * attachments and external storage available, the message log is written out and the flows
     * file is attached with it.
     */
    private void sendFeedbackEmail(boolean includeAttachements) {

        StringBuilder sb = new StringBuilder(1000);

        if (includeAttachements) {
            sb.append('\n');
            sb.append('\n');
            sb.append('\n');
            sb.append("Version: ").append("1.12.0").append('\n');
            sb.append("Premium: ").append(false).append('\n');
            sb.append("Package: ").append(FlowListActivity.class.getPackage()).append('\n');
            sb.append('\n');
            sb.append("Brand: ").append(Build.BRAND).append('\n');
            sb.append("Device: ").append(Build.DEVICE).append('\n');
            sb.append("Model: ").append(Build.MODEL).append('\n');
            sb.append("Id: ").append(Build.ID).append('\n');
            sb.append("Product: ").append(Build.PRODUCT).append('\n');
            sb.append('\n');
            sb.append("SDK: ").append(Build.VERSION.SDK).append('\n');
            sb.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
            sb.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');
        }

        // ACTION_SEND_MULTIPLE, together with a Uri list under EXTRA_STREAM, lets the mail carry
        // more than one attachment.
        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendEmailIntent.setType("text/xml");
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_mail_subject));
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.feedback_mail_message, sb.toString()));
        sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

        if (includeAttachements) {
            if (ActionManagerService.isExternalStorageAvailable()) {
                ArrayList<Uri> uris = new ArrayList<Uri>();

                ActionManagerService actionManagerService = actionManager;
                // The log file is written only when an initialised service can supply the message
                // log; otherwise only the flows file is attached.
                if (actionManagerService != null && actionManagerService.isInitialised()) {
                    File logFile = ActionManagerService.getFile("log.txt");
                    try {
                        // Writes one message per line, overwriting any earlier log.txt.
                        FileWriter fw = new FileWriter(logFile);
                        for (String m : actionManagerService.getMessageLog()) {
                            fw.write(m);
                            fw.write("\n");
                        }
                        fw.close();
                        uris.add(Uri.fromFile(logFile));
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not save Log to file '" + logFile + "'", e);
                        }
                        // Returning here skips startActivity, so a failed write means no email is
                        // offered at all.
                        return;
                    }
                }

                File flowsFile = ActionManagerService.getFile("flows.xml");
                uris.add(Uri.fromFile(flowsFile));
                sendEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                // Without storage the user is told, and the email is still offered, without
                // attachments.
                Toast.makeText(this, getString(R.string.can_not_save_log_external_storage_is_not_available), Toast.LENGTH_LONG).show();
            }
        }
        startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.menu_feedback)));
    }

    /**
     * startService runs first, so the service keeps running after this activity unbinds. An
     * existing binding is released and bound again, so onServiceConnected runs once more and
     * reloads the list. BIND_AUTO_CREATE creates the service if it is not running.
     */
    final void startFlowService() {
        startService(new Intent(FlowListActivity.this, ActionManagerService.class));
        if (actionManager != null) {
            unbindServiceSafely(serviceConnection);
        }
        bindService(new Intent(FlowListActivity.this, ActionManagerService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Stops the service and records stopped_by_user, so onCreate will not start it again.
     */
    public void stopFlowService() {
        if (actionManager != null) {
            unbindServiceSafely(serviceConnection);
            // Unbinding does not call onServiceDisconnected, so the field is cleared and the list
            // reset here directly.
            actionManager.stopSelf();
            actionManager = null;
        }

        // The flag is written even when no service was bound.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("stopped_by_user", true).commit();

        resetFlowList();
    }

    /**
     * Saves the expanded groups as a CSV line of display names; updateFlowList reverses this on
     * the next rebuild. Any failure is logged and ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (flowListAdapter != null) {
                ArrayList<String> expandedGroups = new ArrayList<String>();
                for (String group : flowListAdapter.getGroups()) {
                    int index = flowListAdapter.indexOfGroup(group);
                    if (flowListView.isGroupExpanded(index)) {
                        // displayGroupName turns the null group into its label, so the CSV can
                        // hold it as text.
                        expandedGroups.add(displayGroupName(group));
                    }
                }
                String expandedGroupsString = CsvUtils.joinLine(expandedGroups);
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("expanded_groups", expandedGroupsString).commit();
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not store list expansion state", e);
            }
        }
    }

    /**
     * When the service is ready, the rows are redrawn so changes made while the screen was away
     * become visible, and a delayed refresh follows if a flow ran recently.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isServiceReady()) {
            updateRecentStatus();
            flowListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If any flow reports isRecentlyExecuted(1000L), one list refresh is scheduled for 1500 ms
     * later, so the rows are drawn once more after that delay.
     */
    final void updateRecentStatus() {
        ActionManagerService actionManagerService = actionManager;
        if (actionManagerService != null) {
            boolean anyRecentlyExecuted = false;
            for (Flow flow : actionManagerService.getFlows().values()) {
                if (flow.isRecentlyExecuted(1000L)) {
                    anyRecentlyExecuted = true;
                    break;
                }
            }

            if (anyRecentlyExecuted) {
                scheduleListRefresh();
            }
        }
    }

    /**
     * Scans the active start triggers of every flow. A LocationTrigger needs the network; a
     * PeriodicLocationUpdateTrigger needs the network, and GPS as well when its provider is gps. A
     * toast is then shown if no active network exists or the GPS provider is disabled.
     */
    final void showConnectivityWarnings() {
        ActionManagerService actionManagerService = actionManager;
        if (actionManagerService != null) {
            boolean requiresNetwork = false;
            boolean requiresGps = false;
            for (Flow flow : actionManagerService.getFlows().values()) {
                for (Trigger trigger : flow.getStartContainer().getItems()) {
                    if (trigger.isActive()) {
                        if (trigger instanceof LocationTrigger) {
                            requiresNetwork = true;
                        } else if (trigger instanceof PeriodicLocationUpdateTrigger) {
                            if (((PeriodicLocationUpdateTrigger) trigger).getProvider().equals("gps")) {
                                requiresGps = true;
                                requiresNetwork = true;
                            } else {
                                requiresNetwork = true;
                            }
                        }
                    }
                }
            }

            if (requiresNetwork) {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                // getActiveNetworkInfo returns null when no network is connected, which is the
                // only case checked here.
                if (connManager.getActiveNetworkInfo() == null) {
                    Toast.makeText(this, R.string.network_required_but_not_available_toast, Toast.LENGTH_LONG).show();
                }
            }

            if (requiresGps) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, R.string.gps_required_but_not_available_toast, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Saves the flows only when they are fully loaded, so an unloaded or partly loaded state is
     * not written out; then it unsubscribes and unbinds before the framework tears the activity
     * down.
     */
    @Override
    protected void onDestroy() {
        if (actionManager != null) {
            if (isServiceReady()) {
                actionManager.saveFlows(false, true);
            }
            actionManager.removeServiceListener(this);
            unbindServiceSafely(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound. That case,
     * recognised by its Service not registered message, is logged at FINE; every other
     * IllegalArgumentException is thrown again.
     */
    private void unbindServiceSafely(ServiceConnection serviceConnection) {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            if (message != null && message.contains("Service not registered")) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Service was not bound");
                }
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onServiceAttached(@NotNull ActionManagerService service) {
    }

    /**
     * The service finished loading, so the whole list and the layout choice are rebuilt.
     */
    @Override
    public void onFlowsLoaded() {
        if (actionManager != null) {
            updateFlowList(actionManager.getFlows());
        }
    }

    /**
     * Refreshes the rows with the current filter, then expands the flow's group and scrolls to its
     * row.
     */
    @Override
    public void onFlowAdded(@NotNull Flow flow) {
        if (actionManager != null) {
            flowListAdapter.setData(this, actionManager.getFlows().values(), filterEditText.getText().toString());
            int collectionGroupIndex = flowListAdapter.indexOfFlowGroup(flow);
            // A flow that the filter hides has no row to show.
            if (collectionGroupIndex != -1 && flowListAdapter.indexOfChild(flow) != -1) {
                flowListView.expandGroup(collectionGroupIndex);
                flowListView.setSelectedChild(collectionGroupIndex, flowListAdapter.indexOfChild(flow), true);
            }
        }
    }

    @Override
    public void onFlowRemoved(@NotNull Flow flow) {
        if (actionManager != null) {
            // The adapter is rebuilt from the service's flows with the current filter, so the
            // removed flow's row disappears.
            flowListAdapter.setData(this, actionManager.getFlows().values(), filterEditText.getText().toString());
        }
    }

    /**
     * A rename can change the flow's sort position, so the data is rebuilt and the flow's row
     * located again.
     */
    @Override
    public void onFlowRenamed(@NotNull Flow flow) {
        if (actionManager != null) {
            flowListAdapter.setData(this, actionManager.getFlows().values(), filterEditText.getText().toString());
            int collectionGroupIndex = flowListAdapter.indexOfFlowGroup(flow);
            // A flow that the filter hides has no row to show.
            if (collectionGroupIndex != -1 && flowListAdapter.indexOfChild(flow) != -1) {
                flowListView.expandGroup(collectionGroupIndex);
                flowListView.setSelectedChild(collectionGroupIndex, flowListAdapter.indexOfChild(flow), true);
            }
        }
    }

    /**
     * Redraws at once, and again 1500 ms later, the same delay updateRecentStatus uses.
     */
    @Override
    public void onFlowChanged(@NotNull Flow flow) {
        flowListAdapter.notifyDataSetChanged();

        scheduleListRefresh();
    }

    /**
     * A group change can move flows between sections, so the data is rebuilt with the current
     * filter.
     */
    @Override
    public void onFlowGroupsChanged() {
        if (actionManager != null) {
            flowListAdapter.setData(this, actionManager.getFlows().values(), filterEditText.getText().toString());
        }
    }

    /**
     * Posts to the list view's message queue, so the runnable runs on the main thread after the
     * delay and uses whatever adapter is current at that moment.
     */
    private void scheduleListRefresh() {
        flowListView.postDelayed(new Runnable() {
            public void run() {
                flowListAdapter.notifyDataSetChanged();
            }
        }, 1500);
    }

    /**
     * Action, condition and trigger changes can alter what rows show, so each of these three
     * callbacks rebuilds the data with the current filter.
     */
    @Override
    public void onActionsChanged() {
        if (actionManager != null) {
            flowListAdapter.setData(this, actionManager.getFlows().values(), filterEditText.getText().toString());
        }
    }

    @Override
    public void onConditionsChanged() {
        if (actionManager != null) {
            flowListAdapter.setData(this, actionManager.getFlows().values(), filterEditText.getText().toString());
        }
    }

    @Override
    public void onTriggersChanged() {
        if (actionManager != null) {
            flowListAdapter.setData(this, actionManager.getFlows().values(), filterEditText.getText().toString());
        }
    }

    /**
     * Opens the filter panel instead of the system search, and returns true to mark the request as
     * handled.
     */
    @Override
    public boolean onSearchRequested() {
        searchPanel.setVisibility(View.VISIBLE);
        searchPanel.requestFocus();

        return true;
    }
}
