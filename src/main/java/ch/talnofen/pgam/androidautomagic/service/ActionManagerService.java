/*
 * Runs as an Android service that owns every flow, trigger, condition and action in four maps
 * keyed by display text, loads and saves them on external storage, and passes broadcasts and start
 * intents to the triggers. onCreate builds empty maps. initialise then applies preferences, sets
 * up logging and the receiver, reads variables and flows (or creates samples) and activates the
 * triggers of enabled flows. The add, rename and remove methods keep each key equal to its
 * object's display text, swap objects inside flows and notify the ActionManagerListeners, the
 * service itself among them. The initialised, flowsLoaded and loadComplete flags gate saving, and
 * onDestroy saves before switching triggers off.
 */
package ch.talnofen.pgam.androidautomagic.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.FlowListActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.ToggleAppWidgetProvider;
import ch.talnofen.pgam.androidautomagic.execution.GlobalVariables;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.ActionGleeoExportToFilesystem;
import ch.talnofen.pgam.androidautomagic.action.AudioRecordAction;
import ch.talnofen.pgam.androidautomagic.action.DateRange;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.action.GleeoStartRecordingAction;
import ch.talnofen.pgam.androidautomagic.action.GleeoStopRecordingAction;
import ch.talnofen.pgam.androidautomagic.action.NotificationStatusBarAction;
import ch.talnofen.pgam.androidautomagic.action.SoundAction;
import ch.talnofen.pgam.androidautomagic.action.SoundType;
import ch.talnofen.pgam.androidautomagic.action.SpeechOutputAction;
import ch.talnofen.pgam.androidautomagic.action.VibrateAction;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.condition.FlowCondition;
import ch.talnofen.pgam.androidautomagic.condition.GleeoRecordingCondition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.CompositeNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.NodeNameComparator;
import ch.talnofen.pgam.androidautomagic.logging.AndroidLogHandler;
import ch.talnofen.pgam.androidautomagic.logging.FileLogHandler;
import ch.talnofen.pgam.androidautomagic.logging.LogListener;
import ch.talnofen.pgam.androidautomagic.persistence.AutomationXml;
import ch.talnofen.pgam.androidautomagic.persistence.FlowImportResult;
import ch.talnofen.pgam.androidautomagic.persistence.VariableMapSerializer;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.PeriodicTimerTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.TimeTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.DetailedException;
import ch.talnofen.pgam.androidautomagic.util.FileChecksums;
import ch.talnofen.pgam.androidautomagic.util.FlashlightNotifications;
import ch.talnofen.pgam.androidautomagic.util.IdGenerator;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.OrientationLock;
import ch.talnofen.pgam.androidautomagic.util.RootUtils;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hält die Object (Flows, Trigger, etc) von Automagic.
 */
@SuppressWarnings({"OverlyComplexMethod", "OverlyCoupledClass", "OverlyComplexClass"})
public class ActionManagerService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, ActionManagerListener {

    // Package-private so other classes here can log through it. Its name lies under the
    // "ch.talnofen" logger, so its records reach the FileLogHandler that initLogging attaches
    // there, and from there the root handlers too.
    @NonNls
    @NotNull
    static final Logger logger = Logger.getLogger(ActionManagerService.class.getName());

    // In-memory log lines. The same list is handed to the FileLogHandler in initLogging and
    // returned by getMessageLog, so callers read the very list the handler was given, not a copy.
    @NotNull
    private final LinkedList logEntries = new LinkedList();

    private BroadcastReceiver stateReceiver;

    // Time of the last "storage unavailable" toast. saveFlows and saveVariables share it, so the
    // two together show at most one such toast per 15 minutes.
    private long lastErrorToastTime;

    // Flows keyed by display text. Every add and rename keeps the key equal to getDisplayText(),
    // which the canAdd and canRename checks rely on.
    @NotNull
    private HashMap<String, Flow> flows;

    // Triggers keyed by display text. refreshTriggerStates and registerActionReceiver scan all of
    // its values.
    @NotNull
    private HashMap<String, Trigger> triggers;

    // Conditions keyed by display text. renameFlow may repoint FlowConditions in this map when a
    // flow changes its name.
    @NotNull
    private HashMap<String, Condition> conditions;

    // Actions keyed by display text. The special DoNothingAction is held in its own field, not in
    // this map.
    @NotNull
    private HashMap<String, Action> actions;

    // BroadcastHandlers offered each received broadcast and each start intent. Both dispatch sites
    // iterate over a copy, so handlers may add or remove themselves while handling.
    @NotNull
    LinkedHashSet intentListeners;

    // ActionManagerListeners told of every model change, in insertion order. initialise adds the
    // service itself.
    @NotNull
    private LinkedHashSet serviceListeners;

    // notifyTopTaskChanged casts this set to a set of RunningTaskListener, so any element of
    // another type fails there with a ClassCastException.
    @NotNull
    LinkedHashSet flowListeners;

    // Kept so that initLogging can pass it on to a FileLogHandler created after setLogListener was
    // called.
    @Nullable
    private LogListener logListener;

    // Receiver for the intent actions of active triggers. It is null until initialise, and
    // initialise replaces it when it runs again.
    @Nullable
    private BroadcastReceiver actionReceiver;

    // Set by onCreate and cleared by onDestroy. A second onCreate while it is set only posts a
    // notification.
    private boolean created;

    // True only after initialise got through loading. While it is false, onStartCommand retries
    // initialise, and onDestroy skips saving.
    private boolean initialised;

    // False after a checksum mismatch or a failed import. saveFlows refuses to write while it is
    // false, so the file on storage is kept as it is.
    private boolean flowsLoaded;

    // Set only once an import finished or the samples were created. A save is blocked until then
    // as well.
    private boolean loadComplete;

    // Read from the emergency_stop_count preference, with 60 used when the text does not parse.
    private int emergencyStopCount;

    // Mirrors the debug_log preference. It chooses ALL or INFO as the level of the root logger.
    private boolean debugLog;

    // Mirrors write_log_to_sdcard and is passed to the file handler whenever the preferences are
    // reloaded.
    private boolean writeLogToSdcard;

    private FileLogHandler flowLogHandler;

    // Whether startForeground is in effect. It starts false, so the first loadPreferences with the
    // preference on (its default) starts the foreground notification.
    private boolean foregroundService;

    // Placeholder put into flows in place of a removed action. removeAction throws when asked to
    // delete it.
    @NotNull
    private DoNothingAction specialAction;

    // Placeholder put into flows in place of a removed condition. removeCondition throws when
    // asked to delete it.
    @NotNull
    private DoNothingCondition specialCondition;

    // loadVariables replaces this object as a whole, so listeners must be attached after loading,
    // as initVariableListener is.
    private GlobalVariables globalVariables;

    // The current RunningTaskUpdater, or null while none is running.
    @Nullable
    private RunningTaskUpdater watchdog;

    // Last reported top task. setTopTask compares it with the new one to decide whether to notify.
    @Nullable
    private RunningTask topTask;

    // Wake locks registered through addWakeLock. releaseStaleWakeLocks drops those no longer held
    // and force-releases those checked more than an hour ago.
    @NotNull
    private LinkedHashSet wakeLocks = new LinkedHashSet();

    // One binder for the life of the service, returned to every client that binds.
    @NotNull
    private final IBinder binder = new LocalBinder(this);

    // Folder on the root of external storage that holds flows.xml, variables.bin and the log
    // files. getFile resolves names inside it.
    public static File getDataDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Automagic Gleeo");
    }

    public static File getFile(@NonNls String filename) {
        return new File(getDataDirectory(), filename);
    }

    // Counts storage as available only when it is mounted read-write. A read-only mount returns
    // false, since the service writes its files there.
    public static boolean isExternalStorageAvailable() {
        boolean result = true;
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            result = false;
        }

        return result;
    }

    @Override
    @NotNull
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    // Guards against a second creation, resets the load flags and registers this instance with
    // ActionManagerServiceHolder. The maps and listener sets are created before the storage check,
    // so the getters return empty collections rather than null even when initialise is skipped.
    // Exceptions from initialise are logged and not rethrown, which leaves initialised false for
    // onStartCommand to retry.
    @Override
    public void onCreate() {
        if (created) {
            showFlowNotification(getString(R.string.automagic_service_is_already_running), new Date().toString(), null, -1);
            Log.i("AM_ActionManagerService", "Automagic Service is already created");
            return;
        }
        created = true;
        flowsLoaded = false;
        initialised = false;
        loadComplete = false;
        ActionManagerServiceHolder.instance.setService(this);

        intentListeners = new LinkedHashSet();
        serviceListeners = new LinkedHashSet();
        flowListeners = new LinkedHashSet();
        flows = new HashMap();
        triggers = new HashMap();
        conditions = new HashMap();
        actions = new HashMap();
        specialAction = new DoNothingAction();
        specialCondition = new DoNothingCondition();
        globalVariables = new GlobalVariables();

        // Without external storage nothing is loaded and initialised stays false. onStartCommand
        // checks again on each start.
        if (!isExternalStorageAvailable()) {
            Log.i("AM_ActionManagerService", "Automagic Service can not be started, external memory is not available");
            return;
        }

        try {
            initialise();
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not initialise service", e);
            }
        }
    }

    // Clears stopped_by_user and subscribes to preference changes before the terms check.
    // Preferences, including the foreground notification, therefore apply even when the service
    // stops at that check. Logging is set up before the receivers so their messages reach the log
    // file. A checksum mismatch (DetailedException) is only logged: setup goes on with empty maps
    // and flowsLoaded false, which blocks saves. Any other load failure shows a toast and returns
    // with initialised still false.
    private void initialise() {
        if (initialised) {
            Log.i("AM_ActionManagerService", "Automagic Service is already initialised");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putBoolean("stopped_by_user", false).commit();
        sp.registerOnSharedPreferenceChangeListener(this);
        loadPreferences();

        if (!sp.getBoolean("tos_accepted", false)) {
            Toast.makeText(this,
                    getString(R.string.can_not_start_automagic_tos_not_accepted),
                    Toast.LENGTH_LONG).show();
            return;
        }

        createDataDirectory();
        initLogging();

        stateReceiver = new BroadcastReceiver() {
            public void onReceive(Context arg0, @NotNull Intent intent) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Received state broadcast " + intent);
                }
            }
        };

        // After an earlier failed attempt the receiver from that attempt is still registered, so
        // it is dropped before a new one takes its place.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
        actionReceiver = new BroadcastReceiver() {
            public void onReceive(@NotNull Context context, Intent intent) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Received broadcast message " + intent);
                }

                // Iterates a copy, so handlers added or removed during dispatch cause no
                // ConcurrentModificationException.
                for (BroadcastHandler handler : new ArrayList<BroadcastHandler>(intentListeners)) {
                    handler.handleBroadcast(ActionManagerService.this, null, intent);
                }
            }
        };

        // Registered with an empty filter only because registerActionReceiver starts with
        // unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
        // registered. No triggers are loaded yet, and the real filters arrive with the first
        // trigger change.
        registerReceiver(actionReceiver, new IntentFilter());
        registerActionReceiver();
        // The service listens to itself: onTriggersChanged re-registers the receiver filters after
        // each trigger change, including those made by refreshTriggerStates below.
        addServiceListener(this);

        if (isExternalStorageAvailable()) {
            // The variables are loaded whatever becomes of the flows, so that a later save does not
            // overwrite them with an empty map.
            loadVariables();
            try {
                // Passing true makes loadFlows check the stored checksum before it imports
                // anything.
                loadFlows(true);
            } catch (DetailedException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not verify file. File seems to be modified.");
                }
            } catch (RuntimeException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not load flows", e);
                }
                Toast.makeText(this,
                        getString(R.string.could_not_load_flows, (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName()),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Activates the triggers of enabled flows. Each change fires onTriggersChanged, which
            // registers the receiver for their intent actions.
            refreshTriggerStates();
            // Added only after loadVariables may have replaced the GlobalVariables object, so the
            // listener sits on the instance in use.
            initVariableListener();
            initialised = true;
            sendWidgetUpdate();

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Service initialised");
            }

            notifyServiceCreated(this);

            if (RootUtils.isRootEnabled(this)) {
                checkRootTools();
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Automagic Service can not be started, external memory is not available");
            }
        }
    }

    // Compares the installed root tools version with 5. A result of -1, logged as missing, leads
    // to a fresh install; any other value than 5 leads to a reinstall. Both run on a new thread so
    // the caller does not wait for the IO, and a failure there is only logged.
    private void checkRootTools() {
        int rootToolsVersion = RootUtils.getRootVersionCode(this);
        if (rootToolsVersion == -1) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Automagic root tools missing.");
            }

            new Thread() {
                public void run() {
                    try {
                        RootUtils.installRoot(ActionManagerService.this);
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Installation of automagic root tools failed", e);
                        }
                    }
                }
            }.start();
        } else if (rootToolsVersion != 5) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Automagic root needs to be updated.");
            }

            new Thread() {
                public void run() {
                    try {
                        RootUtils.reinstallRoot(ActionManagerService.this);
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Installation of automagic root tools failed", e);
                        }
                    }
                }
            }.start();
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Automagic root tools is up to date.");
            }
        }
    }

    // Takes the first entry of a list of ActivityManager.RunningTaskInfo as the top task, and an
    // empty list as no task. Elements of any other type fail the cast.
    public void updateTopTask(List list) {
        final RunningTask task;
        if (!list.isEmpty()) {
            task = new RunningTask((ActivityManager.RunningTaskInfo) list.get(0));
        } else {
            task = null;
        }
        setTopTask(task);
    }

    // Notifies only on a change. Null to null stays silent, a change to or from null passes null
    // for the missing side, and two non-null tasks notify only when equals reports them different.
    private void setTopTask(@Nullable RunningTask topTaskRef) {
        RunningTask oldTask = topTask;
        topTask = topTaskRef;

        if ((oldTask == null) && (topTask == null)) {
            return;
        }

        if ((oldTask != null) && (topTask == null)) {
            notifyTopTaskChanged(oldTask, null);
        } else if (oldTask == null) {
            notifyTopTaskChanged(null, topTask);
        } else if (!oldTask.equals(topTask)) {
            notifyTopTaskChanged(oldTask, topTask);
        }
    }

    private void notifyTopTaskChanged(@Nullable RunningTask oldTask, @Nullable RunningTask newTask) {
        for (RunningTaskListener listener : (LinkedHashSet<RunningTaskListener>) flowListeners) {
            listener.onRunningTaskChanged(this, oldTask, newTask);
        }
    }

    // Stops any running updater before it creates a new one, so this field never leaves an earlier
    // RunningTaskUpdater running unreferenced.
    @SuppressWarnings("SameParameterValue")
    final void startWatchdog() {
        if (watchdog != null) {
            watchdog.stop();
        }
        watchdog = new RunningTaskUpdater(this);
    }

    // Does nothing when no updater is held. Otherwise it stops the updater and clears the field.
    final void stopWatchdog() {
        if (watchdog != null) {
            watchdog.stop();
            watchdog = null;
        }
    }

    public void addWakeLock(WakeLockTracker wakeLock) {
        wakeLocks.add(wakeLock);
    }

    public void removeWakeLock(WakeLockTracker wakeLock) {
        wakeLocks.remove(wakeLock);
    }

    // Walks the set with an explicit Iterator so entries can be removed during the walk. Locks no
    // longer held are dropped. Held locks whose last check time lies more than 3 600 000 ms back
    // are released and dropped. Example: with a last check at t = 1 000 ms and now at t = 3 601
    // 001 ms the threshold is 1 001 ms; 1 000 < 1 001, so the lock is released. onStartCommand
    // calls this on every start.
    @SuppressWarnings("BusyWait")
    public void releaseStaleWakeLocks() {
        for (Iterator iterator = wakeLocks.iterator(); iterator.hasNext(); ) {
            WakeLockTracker wakeLock = (WakeLockTracker) iterator.next();

            if (!wakeLock.isHeld()) {
                iterator.remove();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Removing inactive wake lock: " + wakeLock.getName());
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Active wake lock: " + wakeLock);
                }

                // wake locks held for more than an hour are released
                if (wakeLock.getLastCheckTimeMillis() < (System.currentTimeMillis() - 3600000L)) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Wake lock " + wakeLock + " has been active too long, releasing");
                    }
                    wakeLock.release(false);
                    iterator.remove();
                }
            }
        }
    }

    // Any change to a global variable re-evaluates every trigger's state and broadcasts a widget
    // update.
    private void initVariableListener() {
        getGlobalVariables().addListener(new PropertyChangeListener() {

            public void propertyChange(@NotNull PropertyChangeEvent event) {
                refreshTriggerStates();
                sendWidgetUpdate();
            }
        });
    }

    // Posts an auto-cancelling notification that opens the flow list. With a flow, its display
    // text goes in as flow.name, and notificationId -1 adds see_log_toast. Each PendingIntent gets
    // a fresh request code from IdGenerator, so FLAG_CANCEL_CURRENT does not cancel the intent of
    // another notification still shown. Posting under an id already shown replaces that
    // notification.
    @SuppressWarnings("unchecked")
    public void showFlowNotification(@NotNull String title, @NotNull String message, @Nullable Flow flow, int notificationId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.ic_stat_warn;
        CharSequence tickerText = title;
        long currentTimeMillis = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, currentTimeMillis);

        CharSequence contentTitle = title;
        CharSequence contentText = message;
        Intent notificationIntent = new Intent(this, FlowListActivity.class);
        if (flow != null) {
            notificationIntent.putExtra("flow.name", flow.getDisplayText());
        }
        if (notificationId == -1) {
            notificationIntent.putExtra("see_log_toast", true);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, IdGenerator.INSTANCE.nextId(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

        mNotificationManager.notify(notificationId, notification);
    }

    // Works like showFlowNotification but opens the caller's intent, whose flags are changed in
    // place. It always posts under id -1, replacing whatever was last posted under that id, flow
    // notifications with -1 included.
    @SuppressWarnings("unchecked")
    public void showIntentNotification(@NotNull String title, @NotNull String message, @NotNull Intent intent) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.ic_stat_warn;
        CharSequence tickerText = title;
        long currentTimeMillis = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, currentTimeMillis);

        CharSequence contentTitle = title;
        CharSequence contentText = message;

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, IdGenerator.INSTANCE.nextId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

        mNotificationManager.notify(-1, notification);
    }

    // Replaces all handlers on the "ch.talnofen" logger with one FileLogHandler over log.txt and
    // log_old.txt that is given logEntries. It also replaces all root handlers with one
    // AndroidLogHandler. Records from loggers below ch.talnofen propagate to the root as well, so
    // they reach both handlers. Both handlers accept every level, and the root level decides what
    // passes: ALL with debug_log on, INFO otherwise. It reads writeLogToSdcard and debugLog, so it
    // must run after loadPreferences.
    private void initLogging() {
        File logFile = getFile("log.txt");
        File oldLogFile = getFile("log_old.txt");

        flowLogHandler = new FileLogHandler(logEntries, logFile, oldLogFile);
        flowLogHandler.setFileLoggingEnabled(writeLogToSdcard);
        flowLogHandler.setListener(logListener);

        // Each line is the timestamp (day.month.year hours:minutes:seconds.milliseconds), the
        // thread id, the source in parentheses, the level and the message, ending in a newline.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
        flowLogHandler.setFormatter(new Formatter() {

            @Override
            public String format(@NotNull LogRecord r) {
                String name = r.getSourceClassName() + "." + r.getSourceMethodName();
                if ("<null>.<null>".equals(name)) {
                    name = r.getLoggerName();
                }

                return sdf.format(r.getMillis()) + " " + r.getThreadID() + " (" + name + ") " + r.getLevel() + ": " + r.getMessage() + "\n";
            }
        });

        flowLogHandler.setLevel(Level.ALL);

        final Logger aGrid = Logger.getLogger("ch.talnofen");

        final Handler[] localHandlers = aGrid.getHandlers();
        for (Handler handler : localHandlers) {
            aGrid.removeHandler(handler);
        }

        aGrid.addHandler(flowLogHandler);

        final Handler[] globalLogHandlers = Logger.getLogger("").getHandlers();
        for (Handler handler : globalLogHandlers) {
            Logger.getLogger("").removeHandler(handler);
        }
        AndroidLogHandler androidLogHandler = new AndroidLogHandler();
        androidLogHandler.setLevel(Level.ALL);
        if (debugLog) {
            Logger.getLogger("").setLevel(Level.ALL);
        } else {
            Logger.getLogger("").setLevel(Level.INFO);
        }
        Logger.getLogger("").addHandler(androidLogHandler);

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Logging initialised");
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Debug Log active");
        }
    }

    // Gathers the intent actions of every active trigger that is a BroadcastHandler, with a
    // HashSet removing duplicates. It registers the receiver under two filters with the same
    // actions. "general" names no data, so it matches only intents without data. "specific"
    // matches only intents whose data URI uses one of the listed schemes. unregisterReceiver first
    // drops all earlier filters of the receiver. With no active triggers both filters have no
    // actions and match nothing.
    private void registerActionReceiver() {
        IntentFilter general = new IntentFilter();
        general.setPriority(1000);
        IntentFilter specific = new IntentFilter();
        specific.setPriority(1000);
        HashSet<String> actions = new HashSet<String>();
        for (Trigger trigger : (Collection<Trigger>) triggers.values()) {
            if (trigger.isActive() && trigger instanceof BroadcastHandler) {
                Collections.addAll(actions, ((BroadcastHandler) trigger).getIntentActions());
            }
        }
        for (String action : actions) {
            specific.addAction(action);
            general.addAction(action);
        }
        specific.addDataScheme("file");
        specific.addDataScheme("http");
        specific.addDataScheme("https");
        specific.addDataScheme("ftp");
        specific.addDataScheme("content");
        specific.addDataScheme("tel");
        specific.addDataScheme("ssh");
        specific.addDataScheme("package");

        unregisterReceiver(actionReceiver);
        registerReceiver(actionReceiver, general);
        registerReceiver(actionReceiver, specific);
    }

    @NotNull
    public GlobalVariables getGlobalVariables() {
        return globalVariables;
    }

    @NotNull
    public DoNothingAction getSpecialAction() {
        return specialAction;
    }

    @NotNull
    public DoNothingCondition getSpecialCondition() {
        return specialCondition;
    }

    // Fills the empty maps on first run. The backup sample is the only one created with its flow
    // enabled and its trigger active.
    private void createSampleObjects() {
        createLocationSamples();
        createBeeperSample();
        createBackupSample();
    }

    // Builds two disabled flows. One runs the start-recording action at 8:30 and then vibrates
    // with pattern index 1; the other runs the stop action at 16:30 with pattern index 4. Both
    // time triggers set the first five of seven weekday flags. It also adds an entering and an
    // exiting location trigger with radius 100, which no sample flow uses. Nodes sit at x 105, 175
    // units apart (17.5, 192.5, 367.5), linked from south to north.
    private void createLocationSamples() {
        TimeTrigger startRecordGleeoTrigger = new TimeTrigger();
        startRecordGleeoTrigger.setHour(8);
        startRecordGleeoTrigger.setMinute(30);
        startRecordGleeoTrigger.setWeekdays(new boolean[]{true, true, true, true, true, false, false});
        startRecordGleeoTrigger.setDisplayText(startRecordGleeoTrigger.getDescription(this));
        startRecordGleeoTrigger.setActive(false, this);
        triggers.put(startRecordGleeoTrigger.getDisplayText(), startRecordGleeoTrigger);

        final TimeTrigger stopRecordGleeoTrigger = new TimeTrigger();
        stopRecordGleeoTrigger.setHour(16);
        stopRecordGleeoTrigger.setMinute(30);
        stopRecordGleeoTrigger.setWeekdays(new boolean[]{true, true, true, true, true, false, false});
        stopRecordGleeoTrigger.setDisplayText(stopRecordGleeoTrigger.getDescription(this));
        stopRecordGleeoTrigger.setActive(false, this);
        triggers.put(stopRecordGleeoTrigger.getDisplayText(), stopRecordGleeoTrigger);

        // Keeps the fix with the largest getTime across all providers. Example: fixes at times 5
        // 000 and 9 000 leave the one at 9 000. With no fix at all, the fixed fallback coordinates
        // below are used.
        Location l = null;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                if (l == null) {
                    l = location;
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Location " + location + " acquired from provider " + provider);
                    }
                } else {
                    if (l.getTime() < location.getTime()) {
                        l = location;
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "More recent location " + location + " acquired from provider " + provider);
                        }
                    }
                }
            }
        }

        double lat = (l == null) ? 47.392314 : l.getLatitude();
        double lon = (l == null) ? 8.045200 : l.getLongitude();

        LocationTrigger startLocationTrigger = new LocationTrigger();
        startLocationTrigger.setEntering(true);
        startLocationTrigger.setExiting(false);
        startLocationTrigger.setLatitude(lat);
        startLocationTrigger.setLongitude(lon);
        startLocationTrigger.setRadius(100);
        startLocationTrigger.setDisplayText(startLocationTrigger.getDescription(this));
        startLocationTrigger.setActive(false, this);
        triggers.put(startLocationTrigger.getDisplayText(), startLocationTrigger);

        LocationTrigger stopLocationTrigger = new LocationTrigger();
        stopLocationTrigger.setEntering(false);
        stopLocationTrigger.setExiting(true);
        stopLocationTrigger.setLatitude(lat);
        stopLocationTrigger.setLongitude(lon);
        stopLocationTrigger.setRadius(100);
        stopLocationTrigger.setDisplayText(stopLocationTrigger.getDescription(this));
        stopLocationTrigger.setActive(false, this);
        triggers.put(stopLocationTrigger.getDisplayText(), stopLocationTrigger);

        final GleeoStartRecordingAction gleeoStartRecordingAction = new GleeoStartRecordingAction();
        gleeoStartRecordingAction.setProjectName(getString(R.string.example_flow_sample_project));
        gleeoStartRecordingAction.setTaskName(getString(R.string.example_flow_task_name));
        gleeoStartRecordingAction.setDisplayText(gleeoStartRecordingAction.getDefaultName(this));
        actions.put(gleeoStartRecordingAction.getDisplayText(), gleeoStartRecordingAction);

        final GleeoStopRecordingAction gleeoStopRecordingAction = new GleeoStopRecordingAction();
        gleeoStopRecordingAction.setDisplayText(gleeoStopRecordingAction.getDefaultName(this));
        actions.put(gleeoStopRecordingAction.getDisplayText(), gleeoStopRecordingAction);

        VibrateAction startVibrateAction = new VibrateAction();
        startVibrateAction.setVibratePattern(VibrateAction.patternNames[1]);
        startVibrateAction.setDisplayText(startVibrateAction.getDefaultName(this));
        actions.put(startVibrateAction.getDisplayText(), startVibrateAction);

        VibrateAction stopVibrateAction = new VibrateAction();
        stopVibrateAction.setVibratePattern(VibrateAction.patternNames[4]);
        stopVibrateAction.setDisplayText(stopVibrateAction.getDefaultName(this));
        actions.put(stopVibrateAction.getDisplayText(), stopVibrateAction);

        Flow start = new Flow();
        start.setDisplayText(getString(R.string.example_flow_gleeo_start_recording));
        start.setEnabled(false);

        CompositeNode startContainer = start.getStartContainer();
        startContainer.addItem(startRecordGleeoTrigger);
        startContainer.centerAt(105, 17.5f);

        ActionNode sr = new ActionNode(start, gleeoStartRecordingAction);
        sr.centerAt(105, 192.5f);

        ActionNode vr = new ActionNode(start, startVibrateAction);
        vr.centerAt(105, 367.5f);

        startContainer.addLink(new Connection(sr, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
        sr.addLink(new Connection(vr, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));

        flows.put(start.getDisplayText(), start);

        Flow stop = new Flow();
        stop.setDisplayText(getString(R.string.example_flow_gleeo_stop_recording));
        stop.setEnabled(false);

        CompositeNode stopContainer = stop.getStartContainer();
        stopContainer.addItem(stopRecordGleeoTrigger);
        stopContainer.centerAt(105, 17.5f);

        ActionNode se = new ActionNode(stop, gleeoStopRecordingAction);
        se.centerAt(105, 192.5f);

        ActionNode ve = new ActionNode(stop, stopVibrateAction);
        ve.centerAt(105, 367.5f);

        stopContainer.addLink(new Connection(se, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
        se.addLink(new Connection(ve, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));

        flows.put(stop.getDisplayText(), stop);
    }

    // A trigger at 20:00 with only the seventh weekday flag set starts the export action (all
    // projects, DateRange.ALL, a CSV on the storage root) and then a status bar notification. The
    // brace placeholder in the file name and {export_path} in the message are stored as literal
    // text here.
    private void createBackupSample() {
        TimeTrigger backupTrigger = new TimeTrigger();
        backupTrigger.setHour(20);
        backupTrigger.setMinute(0);
        backupTrigger.setWeekdays(new boolean[]{false, false, false, false, false, false, true});
        backupTrigger.setDisplayText(backupTrigger.getDescription(this));
        backupTrigger.setActive(true, this);
        triggers.put(backupTrigger.getDisplayText(), backupTrigger);

        final ActionGleeoExportToFilesystem exportToFilesystemAction = new ActionGleeoExportToFilesystem();
        exportToFilesystemAction.setAllProjects(true);
        exportToFilesystemAction.setTimeRange(DateRange.ALL);
        exportToFilesystemAction.setPath(new File(Environment.getExternalStorageDirectory(), "GTT-export-{triggertime,dateformat,yyyyMMdd_HHmmss}.csv").getAbsolutePath());
        exportToFilesystemAction.setAttachToMail(false);
        exportToFilesystemAction.setDisplayText(exportToFilesystemAction.getDefaultName(this));
        actions.put(exportToFilesystemAction.getDisplayText(), exportToFilesystemAction);

        final NotificationStatusBarAction notificationStatusBarAction = new NotificationStatusBarAction();
        notificationStatusBarAction.setTitle(getString(R.string.example_flow_gleeo_data_exported_title));
        notificationStatusBarAction.setMessage(getString(R.string.example_flow_gleeo_data_exported_message, "{export_path}"));
        notificationStatusBarAction.setSound(false);
        notificationStatusBarAction.setVibrate(false);
        notificationStatusBarAction.setDisplayText(notificationStatusBarAction.getDefaultName(this));
        actions.put(notificationStatusBarAction.getDisplayText(), notificationStatusBarAction);

        Flow backupFlow = new Flow();
        backupFlow.setDisplayText(getString(R.string.example_flow_gleeo_backup));
        backupFlow.setEnabled(true);

        CompositeNode backupFlowStartContainer = backupFlow.getStartContainer();
        backupFlowStartContainer.addItem(backupTrigger);
        backupFlowStartContainer.centerAt(105, 17.5f);

        ActionNode exportToFilesystemActionNode = new ActionNode(backupFlow, exportToFilesystemAction);
        exportToFilesystemActionNode.centerAt(105, 192.5f);

        ActionNode notificationStatusBarActionNode = new ActionNode(backupFlow, notificationStatusBarAction);
        notificationStatusBarActionNode.centerAt(105, 367.5f);

        backupFlowStartContainer.addLink(new Connection(exportToFilesystemActionNode, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
        exportToFilesystemActionNode.addLink(new Connection(notificationStatusBarActionNode, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));

        flows.put(backupFlow.getDisplayText(), backupFlow);
    }

    // A disabled flow fires every 300 000 ms (5 × 60 × 1000). Its condition node leads out of its
    // west side, on the TRUE branch, to a sound action placed at x 0. The sound is the default
    // notification tone, or the first valid ringtone when none is set. Without either, the action
    // keeps no URI or name; a URI with no Ringtone object gets an empty name.
    private void createBeeperSample() {
        PeriodicTimerTrigger beepTrigger = new PeriodicTimerTrigger();
        beepTrigger.setIntervalMillis(5 * 60 * 1000);
        beepTrigger.setDisplayText(beepTrigger.getDescription(this));
        beepTrigger.setActive(false, this);
        triggers.put(beepTrigger.getDisplayText(), beepTrigger);

        GleeoRecordingCondition gleeoRecordingCondition = new GleeoRecordingCondition();
        gleeoRecordingCondition.setDisplayText(gleeoRecordingCondition.getDefaultName(this));
        conditions.put(gleeoRecordingCondition.getDisplayText(), gleeoRecordingCondition);

        SoundAction notificationSoundAction = new SoundAction();
        notificationSoundAction.setSoundType(SoundType.NOTIFICATION);
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        if (defaultRingtoneUri == null) {
            defaultRingtoneUri = RingtoneManager.getValidRingtoneUri(this);
        }
        if (defaultRingtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
            notificationSoundAction.setSoundName((ringtone != null) ? ringtone.getTitle(this) : "");
            notificationSoundAction.setRingtoneUri(defaultRingtoneUri);
        }
        notificationSoundAction.setDisplayText(notificationSoundAction.getDefaultName(this));
        actions.put(notificationSoundAction.getDisplayText(), notificationSoundAction);

        Flow beeperFlow = new Flow();
        beeperFlow.setDisplayText(getString(R.string.example_flow_gleeo_recording_beeper));
        beeperFlow.setEnabled(false);

        CompositeNode startContainer = beeperFlow.getStartContainer();
        startContainer.addItem(beepTrigger);
        startContainer.centerAt(105, 17.5f);

        ConditionNode conditionNode = new ConditionNode(beeperFlow, gleeoRecordingCondition);
        conditionNode.centerAt(105, 192.5f);

        ActionNode actionNode = new ActionNode(beeperFlow, notificationSoundAction);
        actionNode.centerAt(0, 367.5f);

        startContainer.addLink(new Connection(conditionNode, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH));
        conditionNode.addLink(new Connection(actionNode, ConnectionType.TRUE, Direction.WEST, Direction.NORTH));

        flows.put(beeperFlow.getDisplayText(), beeperFlow);
    }

    /**
     * @return eine nicht änderbare Map aller Flows mit dem Namen als Key
     */
    @NotNull
    public Map<String, Flow> getFlows() {
        // The result is a read-only view, so later changes to the map show through it.
        return Collections.unmodifiableMap(flows);
    }

    /**
     * @param name des flows
     * @return das Flow Objekt oder <code>null</code> wenn nicht vorhanden
     */
    @Nullable
    public Flow getFlow(String name) {
        return (Flow) flows.get(name);
    }

    /**
     * @param group ist null, werden alle Flows ohne Gruppen zurückgegeben
     * @return eine neue Map (nicht 'live' sondern vor dem aufruf) aller Flows die in der angegebenen Gruppe sind mit dem Name als Key
     */
    @NotNull
    public HashMap<String, Flow> getFlowsByGroup(@Nullable String group) {
        HashMap out = new HashMap();
        for (Iterator iterator = flows.values().iterator(); iterator.hasNext(); ) {
            Flow flow = (Flow) iterator.next();
            if (group == null && flow.getGroup() == null) {
                out.put(flow.getDisplayText(), flow);
            } else if (group != null && group.equals(flow.getGroup())) {
                out.put(flow.getDisplayText(), flow);
            }
        }
        return out;
    }

    /**
     * Prüft ob ein Flow den alten Namen zum neuen umbenannt werden kann
     *
     * @param oldName der zu ändernde Name des Flows
     * @param newName der neue Name des Flow
     * @return <code>true</code> wenn der Flow umbenannt werden kann, sonst <code>false</code> wenn schon ein anderer Flow mit dem Namen existiert
     */
    public boolean canRenameFlow(@NotNull String oldName, @NotNull String newName) {
        // Keeping the same name is always allowed, even though the flow itself holds that key.
        return oldName.equals(newName) || !flows.containsKey(newName);
    }

    /**
     * Benennt einen Flow um
     *
     * @param oldName     der alte Name des Flow
     * @param newFlowName der neue Name des Flow
     * @throws AppException wenn der Flow nicht umbenannt werden konnte
     */
    public void renameFlow(@NotNull String oldName, @NotNull String newFlowName) {
        if (!canRenameFlow(oldName, newFlowName)) {
            throw new AppException("A flow with name '" + newFlowName + "' already exists.");
        }

        // oldName must name an existing flow. The flow is removed and put back so that its key
        // follows the new display text.
        Flow flow = (Flow) flows.remove(oldName);
        flow.setDisplayText(newFlowName);

        flows.put(flow.getDisplayText(), flow);

        // Works on a copy because renameCondition removes and puts map entries, which would break
        // iteration over the live values. Each FlowCondition that points at oldName is replaced by
        // a default-named one for the new name. If a FlowCondition with that name already exists,
        // it is reused.
        ArrayList<Condition> change = new ArrayList<Condition>(conditions.values());
        for (Condition condition : change) {
            if (condition instanceof FlowCondition) {
                FlowCondition flowCondition = (FlowCondition) condition;

                if (flowCondition.getFlowName().equals(oldName)) {
                    FlowCondition newFlowCondition = new FlowCondition();
                    newFlowCondition.setUseDefaultName(true);
                    newFlowCondition.setFlowName(newFlowName);
                    newFlowCondition.setDisplayText(newFlowCondition.getDefaultName(this));
                    Condition findCondition = getCondition(newFlowCondition.getDisplayText());
                    if (findCondition instanceof FlowCondition) {
                        newFlowCondition = (FlowCondition) findCondition;
                    }
                    // Example: flow A is renamed to B and the default name for B is already held
                    // by a FlowCondition. That condition is reused, canRenameCondition returns
                    // false because the key is taken by an object under another name, and the old
                    // condition is only swapped out inside the flows while staying in the map.
                    if (canRenameCondition(flowCondition, newFlowCondition)) {
                        renameCondition(flowCondition, newFlowCondition);
                    } else {
                        for (Flow f : (Collection<Flow>) flows.values()) {
                            f.replaceCondition(flowCondition, newFlowCondition);
                        }
                    }
                }
            }
        }

        notifyFlowRenamed(flow);
    }

    /**
     * Prüft ob ein Flow hinzugefügt werden kann
     *
     * @param flow das Flow Objekt
     * @return <code>true</code> wenn der Flow hinzugefügt werden kann, sonst <code>false</code> wenn schon ein anderer Flow mit dem Namen existiert
     */
    public boolean canAddFlow(@NotNull Flow flow) {
        return !flows.containsKey(flow.getDisplayText());
    }

    /**
     * Fügt einen Flow hinzu
     *
     * @param flow der hinzu fügende Flow
     * @throws AppException wenn der Flow nicht hinzugefügt werden konnte
     */
    public void addFlow(@NotNull Flow flow) {
        if (!canAddFlow(flow)) {
            throw new AppException("A flow with name '" + flow.getDisplayText() + "' already exists.");
        }
        flows.put(flow.getDisplayText(), flow);
        notifyFlowAdded(flow);
    }

    /**
     * Entfernt einen Flow
     *
     * @param flow         der zu entfernende Flow
     * @param removeUnused wenn <code>true</code> werden alle Objekte gelöscht, die nur von diesem Flow verwendet werden
     *                     (Trigger, Conditions, Actions)
     */
    public void removeFlow(@NotNull Flow flow, boolean removeUnused) {
        // The unused objects are counted while the flow is still in the map, so the counts from
        // getFlowsUsing… include it. A count of exactly 1 means only this flow uses the object.
        // Example: an action used here and in one other flow counts 2 and is kept.
        HashSet<Action> unusedActions = new HashSet<Action>();
        HashSet<Condition> unusedConditions = new HashSet<Condition>();
        HashSet<Trigger> unusedTriggers = new HashSet<Trigger>();
        if (removeUnused) {
            for (Action action : (HashSet<Action>) flow.getActionsUsed()) {
                if (getFlowsUsingAction(action).keySet().size() == 1) {
                    unusedActions.add(action);
                }
            }
            for (Condition condition : (HashSet<Condition>) flow.getConditionsUsed()) {
                if (getFlowsUsingCondition(condition).keySet().size() == 1) {
                    unusedConditions.add(condition);
                }
            }
            for (Trigger trigger : (List<Trigger>) flow.getStartContainer().getItems()) {
                if (getFlowsUsingTrigger(trigger).keySet().size() == 1) {
                    unusedTriggers.add(trigger);
                }
            }
        }

        // Trigger states are recomputed only after the start container is emptied and the flow has
        // left the map, so they follow the remaining flows.
        flow.getStartContainer().clearItems();
        flows.remove(flow.getDisplayText());

        refreshTriggerStates();

        // Placeholder objects are skipped because removeAction and removeCondition throw on them.
        for (Action action : unusedActions) {
            if (!(action instanceof DoNothingAction)) {
                removeAction(action);
            }
        }
        for (Condition condition : unusedConditions) {
            if (!(condition instanceof DoNothingCondition)) {
                removeCondition(condition);
            }
        }
        for (Trigger trigger : unusedTriggers) {
            removeTrigger(trigger);
        }

        notifyFlowRemoved(flow);
    }

    /**
     * Aktiviert oder deaktiviert einen Flow, wobei es so gemacht wird das der Service aufgeräumt bleibt (nicht benötigte Trigger werden deaktiviert)
     *
     * @param flow der zu deaktivierende Flow
     */
    public void setFlowEnabled(@NotNull Flow flow, boolean active) {
        flow.setEnabled(active);
        refreshTriggerStates();
        notifyFlowChanged(flow);
    }

    /**
     * @return alle Flow Gruppen
     */
    public HashSet<String> getFlowGroups() {
        // Ungrouped flows add null, so the set may hold null besides the group names.
        HashSet out = new HashSet();
        for (Flow flow : (Collection<Flow>) flows.values()) {
            out.add(flow.getGroup());
        }
        return out;
    }

    /**
     * Setzt die Gruppe des Flows
     * <p/>
     * Gruppen müssen nirgends registriert werden, wird die Gruppe einem Flow zugewiesen ist sie aktiv, wird die Gruppe bei den Flows nicht mehr verwendet ist
     * sie gelöscht.
     *
     * @param group die neue Gruppe des Flow
     */
    public void setFlowGroup(@NotNull Flow flow, @Nullable String group) {
        flow.setGroup(group);
        notifyGroupsChanged();
    }

    // A null oldName moves every ungrouped flow into newName, and a null newName ungroups the
    // matched flows. Groups exist only as values on flows, so nothing else needs renaming.
    public void renameFlowGroup(@Nullable String oldName, @Nullable String newName) {
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (oldName == null && flow.getGroup() == null) {
                flow.setGroup(newName);
            } else if (oldName != null && oldName.equals(flow.getGroup())) {
                flow.setGroup(newName);
            }
        }
        notifyGroupsChanged();
    }

    // name must not be null. Flows in that group become ungrouped, and the group then no longer
    // exists.
    public void clearFlowGroup(String name) {
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (name.equals(flow.getGroup())) {
                flow.setGroup(null);
            }
        }
        notifyGroupsChanged();
    }

    /**
     * Aktiviert alle Trigger, die in einem aktiven Flow verwendet werden, und deaktiviert alle anderen.
     */
    public void refreshTriggerStates() {
        // A trigger is wanted when at least one of its flows is enabled; the inner loop can only
        // raise enabled from false to true. setTriggerEnabled runs only where the wanted and
        // current states differ, so unchanged triggers fire no onTriggersChanged. Example: a
        // trigger used by one disabled and one enabled flow ends with enabled true and is
        // activated if it was inactive.
        for (Trigger trigger : (Collection<Trigger>) triggers.values()) {
            boolean enabled = false;
            for (Flow flow : (Set<Flow>) trigger.getFlows()) {
                enabled = (flow.isEnabled()) ? true : enabled;
            }
            if (enabled && !trigger.isActive()) {
                setTriggerEnabled(trigger, true);
            } else if (!enabled && trigger.isActive()) {
                setTriggerEnabled(trigger, false);
            }
        }
    }

    // Each notify method walks serviceListeners in registration order, and the service itself,
    // added in initialise, is among them.
    private void notifyServiceCreated(@NotNull ActionManagerService service) {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onServiceAttached(service);
        }
    }

    private void notifyFlowsLoaded() {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onFlowsLoaded();
        }
    }

    private void notifyFlowAdded(@NotNull Flow flow) {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onFlowAdded(flow);
        }
    }

    private void notifyFlowRemoved(@NotNull Flow flow) {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onFlowRemoved(flow);
        }
    }

    private void notifyFlowRenamed(@NotNull Flow flow) {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onFlowRenamed(flow);
        }
    }

    public void notifyFlowChanged(@NotNull Flow flow) {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onFlowChanged(flow);
        }
    }

    public void notifyGroupsChanged() {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onFlowGroupsChanged();
        }
    }

    // Triggers live only in start containers, so each value set holds just that flow's start
    // container. Flows are ordered by NodeNameComparator.
    @NotNull
    public SortedMap<Flow, Set<CompositeNode>> getFlowsUsingTrigger(@NotNull Trigger trigger) {
        SortedMap out = new TreeMap(new NodeNameComparator());
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (flow.getStartContainer().containsItem(trigger)) {
                HashSet hashSet = new HashSet();
                hashSet.add(flow.getStartContainer());
                out.put(flow, hashSet);
            }
        }
        return out;
    }

    @NotNull
    public Map<String, Trigger> getTriggers() {
        return Collections.unmodifiableMap(triggers);
    }

    @Nullable
    public Trigger getTrigger(String name) {
        return (Trigger) triggers.get(name);
    }

    // Same rule as for flows: an unchanged name always passes, and a new name must not yet be a
    // key.
    public boolean canRenameTrigger(@NotNull Trigger oldTrigger, @NotNull Trigger newTrigger) {
        return oldTrigger.getDisplayText().equals(newTrigger.getDisplayText()) || !triggers.containsKey(newTrigger.getDisplayText());
    }

    // newTrigger takes oldTrigger's place in every flow that used it. The old trigger is switched
    // off and leaves the map, then refreshTriggerStates activates the new one if any of its flows
    // is enabled. Listeners hear of the trigger change before each changed flow.
    public void renameTrigger(@NotNull Trigger oldTrigger, @NotNull Trigger newTrigger) {
        if (!canRenameTrigger(oldTrigger, newTrigger)) {
            throw new AppException("A trigger with name '" + newTrigger.getDisplayText() + "' already exists.");
        }

        ArrayList<Flow> changed = new ArrayList<Flow>();
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (flow.replaceTrigger(oldTrigger, newTrigger)) {
                changed.add(flow);
            }
        }
        oldTrigger.setActive(false, this);
        oldTrigger.onServiceBound(this);
        // Removed under the old display text and put under the new one. When both names are equal,
        // this just replaces the entry.
        triggers.remove(oldTrigger.getDisplayText());
        triggers.put(newTrigger.getDisplayText(), newTrigger);
        refreshTriggerStates();
        notifyTriggersChanged();
        for (Flow flow : changed) {
            notifyFlowChanged(flow);
        }
    }

    public boolean canAddTrigger(@NotNull Trigger trigger) {
        return !triggers.containsKey(trigger.getDisplayText());
    }

    public void addTrigger(@NotNull Trigger trigger) {
        if (!canAddTrigger(trigger)) {
            throw new AppException("A trigger with name '" + trigger.getDisplayText() + "' already exists.");
        }
        triggers.put(trigger.getDisplayText(), trigger);
        refreshTriggerStates();
        notifyTriggersChanged();
    }

    // The affected flows are copied before the trigger is taken out of them. The trigger is
    // switched off before it leaves the map; unlike renameTrigger, no refreshTriggerStates follows
    // here.
    public void removeTrigger(@NotNull Trigger trigger) {
        ArrayList<Flow> changed = new ArrayList<Flow>(trigger.getFlows());
        trigger.setActive(false, this);
        for (Flow flow : (Collection<Flow>) flows.values()) {
            flow.removeTrigger(trigger);
        }
        trigger.onServiceBound(this);
        triggers.remove(trigger.getDisplayText());
        notifyTriggersChanged();
        for (Flow flow : changed) {
            notifyFlowChanged(flow);
        }
    }

    // Every call notifies listeners, and through onTriggersChanged re-registers the receiver, even
    // when the state did not change. refreshTriggerStates calls it only where the state changes.
    public void setTriggerEnabled(@NotNull Trigger trigger, boolean active) {
        trigger.setActive(active, this);
        notifyTriggersChanged();
    }

    private void notifyTriggersChanged() {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onTriggersChanged();
        }
    }

    @NotNull
    public Map<String, Condition> getConditions() {
        return Collections.unmodifiableMap(conditions);
    }

    @Nullable
    public Condition getCondition(String name) {
        return (Condition) conditions.get(name);
    }

    public boolean canAddCondition(@NotNull Condition condition) {
        return !conditions.containsKey(condition.getDisplayText());
    }

    public void addCondition(@NotNull Condition condition) {
        if (!canAddCondition(condition)) {
            throw new AppException("A condition with name '" + condition.getDisplayText() + "' already exists.");
        }

        conditions.put(condition.getDisplayText(), condition);
        notifyConditionsChanged();
    }

    // Only flows with at least one node for the condition appear. The value is that flow's set of
    // nodes, and flows are ordered by NodeNameComparator.
    public SortedMap<Flow, Set<ConditionNode>> getFlowsUsingCondition(Condition condition) {
        SortedMap out = new TreeMap(new NodeNameComparator());
        for (Flow flow : (Collection<Flow>) flows.values()) {
            HashSet containers = flow.getConditionContainers(condition);
            if (!containers.isEmpty()) {
                out.put(flow, containers);
            }
        }
        return out;
    }

    // Every node using the condition gets the special DoNothingCondition instead. Unlike
    // removeAction, the affected flows stay enabled.
    public void removeCondition(@NotNull Condition condition) {
        if (condition instanceof DoNothingCondition) {
            throw new RuntimeException("Special condition can not be deleted");
        }

        ArrayList<Flow> changed = new ArrayList<Flow>();
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (flow.replaceCondition(condition, getSpecialCondition())) {
                changed.add(flow);
            }
        }
        condition.onServiceAttached(this);
        conditions.remove(condition.getDisplayText());
        notifyConditionsChanged();
        for (Flow flow : changed) {
            notifyFlowChanged(flow);
        }
    }

    public boolean canRenameCondition(@NotNull Condition oldCondition, @NotNull Condition newCondition) {
        return oldCondition.getDisplayText().equals(newCondition.getDisplayText())
                || !conditions.containsKey(newCondition.getDisplayText());
    }

    // Swaps newCondition into every flow and moves the map entry to the new display text.
    // Condition listeners are told before flow listeners. renameFlow uses this to repoint
    // FlowConditions at a renamed flow.
    public void renameCondition(@NotNull Condition oldCondition, @NotNull Condition newCondition) {
        if (!canRenameCondition(oldCondition, newCondition)) {
            throw new AppException("A condition with name '" + newCondition.getDisplayText() + "' already exists.");
        }
        ArrayList<Flow> changed = new ArrayList<Flow>();
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (flow.replaceCondition(oldCondition, newCondition)) {
                changed.add(flow);
            }
        }
        oldCondition.onServiceAttached(this);
        conditions.remove(oldCondition.getDisplayText());
        conditions.put(newCondition.getDisplayText(), newCondition);
        notifyConditionsChanged();
        for (Flow flow : changed) {
            notifyFlowChanged(flow);
        }
    }

    public void notifyConditionsChanged() {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onConditionsChanged();
        }
    }

    @NotNull
    public Map<String, Action> getActions() {
        return Collections.unmodifiableMap(actions);
    }

    @Nullable
    public Action getAction(String name) {
        return (Action) actions.get(name);
    }

    public boolean canRenameAction(@NotNull Action oldAction, @NotNull Action newAction) {
        return oldAction.getDisplayText().equals(newAction.getDisplayText()) || !actions.containsKey(newAction.getDisplayText());
    }

    // Same steps as renameCondition for actions: the swap inside the flows, then the map entry,
    // then action listeners before flow listeners.
    public void renameAction(@NotNull Action oldAction, @NotNull Action newAction) {
        if (!canRenameAction(oldAction, newAction)) {
            throw new AppException("An action with name '" + newAction.getDisplayText() + "' already exists.");
        }

        ArrayList<Flow> changed = new ArrayList<Flow>();
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (flow.replaceAction(oldAction, newAction)) {
                changed.add(flow);
            }
        }
        oldAction.onServiceBound(this);
        actions.remove(oldAction.getDisplayText());
        actions.put(newAction.getDisplayText(), newAction);
        notifyActionsChanged();
        for (Flow flow : changed) {
            notifyFlowChanged(flow);
        }
    }

    public boolean canAddAction(@NotNull Action action) {
        return !actions.containsKey(action.getDisplayText());
    }

    public void addAction(@NotNull Action action) {
        if (!canAddAction(action)) {
            throw new AppException("An action with name '" + action.getDisplayText() + "' already exists.");
        }

        actions.put(action.getDisplayText(), action);
        notifyActionsChanged();
    }

    public SortedMap<Flow, Set<ActionNode>> getFlowsUsingAction(Action action) {
        SortedMap out = new TreeMap(new NodeNameComparator());
        for (Flow flow : (Collection<Flow>) flows.values()) {
            HashSet containers = flow.getActionContainers(action);
            if (!containers.isEmpty()) {
                out.put(flow, containers);
            }
        }
        return out;
    }

    // Nodes using the action get the special DoNothingAction, and each affected flow is also
    // disabled. refreshTriggerStates is not run here, so those flows' triggers keep their state
    // until the next refresh.
    public void removeAction(@NotNull Action action) {
        if (action instanceof DoNothingAction) {
            throw new RuntimeException("Special action can not be deleted");
        }

        ArrayList<Flow> changed = new ArrayList<Flow>();
        for (Flow flow : (Collection<Flow>) flows.values()) {
            if (flow.replaceAction(action, getSpecialAction())) {
                flow.setEnabled(false);
                changed.add(flow);
            }
        }
        action.onServiceBound(this);
        actions.remove(action.getDisplayText());
        notifyActionsChanged();
        for (Flow flow : changed) {
            notifyFlowChanged(flow);
        }
    }

    private void notifyActionsChanged() {
        for (ActionManagerListener listener : (LinkedHashSet<ActionManagerListener>) serviceListeners) {
            listener.onActionsChanged();
        }
    }

    // Holds a partial wake lock for the whole call; the finally block releases it on every return
    // path. Initialise is retried here while it has not succeeded, for example after missing
    // storage or load errors at onCreate. Every path returns START_STICKY, so the system restarts
    // the service after it is killed and delivers a null intent then.
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        PowerManager.WakeLock notificationWakeLock = null;
        try {
            notificationWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AMS onStartCommand");
            notificationWakeLock.acquire();

            if (!initialised) {
                if (!isExternalStorageAvailable()) {
                    Log.i("AM_ActionManagerService", "Automagic Service can not be started, external memory is not available");
                    return START_STICKY;
                }

                try {
                    initialise();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not initialize service", e);
                    }
                    return START_STICKY;
                }
            }

            if (intent != null) {
                if (logger.isLoggable(Level.FINE)) {
                    String action = intent.getAction();
                    logger.log(Level.FINE, "Service received action " + (action != null ? action : ""));
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Service probably restarted");
                }
            }

            // Every start command also prunes the tracked wake locks.
            releaseStaleWakeLocks();

            if (intent != null) {
                // A variable that is missing or not Boolean.TRUE counts as false, so the first
                // toggle stores TRUE and the next one FALSE.
                if ("ch.talnofen.pgam.androidautomagic.intent.action.TOGGLE_GLOBAL_VARIABLE".equals(intent.getAction())) {
                    String globalVariableName = intent.getStringExtra("toggle_widget_global_variable_name");
                    if (globalVariableName != null) {
                        boolean currentValue = Boolean.TRUE.equals(getGlobalVariables().get(globalVariableName));
                        getGlobalVariables().set(globalVariableName, Boolean.valueOf(!currentValue));
                    }
                } else if ("ch.talnofen.pgam.androidautomagic.intent.action.STOP_ACTION_SOUND".equals(intent.getAction())) {
                    SoundAction.stopSounds(intent);
                } else if ("ch.talnofen.pgam.androidautomagic.intent.action.STOP_ACTION_SPEECH_OUTPUT".equals(intent.getAction())) {
                    SpeechOutputAction.stopSpeech(intent);
                } else if ("ch.talnofen.pgam.androidautomagic.intent.action.STOP_RECORDING_AUDIO".equals(intent.getAction())) {
                    AudioRecordAction.stopRecording(this);
                } else if ("ch.talnofen.pgam.androidautomagic.intent.action.TURN_FLASHLIGHT_OFF".equals(intent.getAction())) {
                    FlashlightNotifications.INSTANCE.cancelNotification(this);
                } else if ("ch.talnofen.pgam.androidautomagic.intent.action.RESET_SCREEN_ORIENTATION".equals(intent.getAction())) {
                    OrientationLock.resetScreenOrientation(this);
                } else if ("ch.talnofen.pgam.androidautomagic.intent.action.CATALOG_IMPORT".equals(intent.getAction())) {
                    // The catalog arrives as a byte array extra. A missing array is only logged,
                    // and import errors are logged without reaching the caller.
                    byte[] data = intent.getByteArrayExtra("data");
                    if (data != null) {
                        try {
                            importCatalog(new ByteArrayInputStream(data));
                        } catch (AppException e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not import catalog", e);
                            }
                        }
                    } else {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "data missing for catalog import");
                        }
                    }
                }

                // Every intent, including those handled above, is also offered to all broadcast
                // handlers. handled becomes true once any handler returns true and then stays
                // true.
                boolean handled = false;
                final ArrayList<BroadcastHandler> tempListeners = new ArrayList<BroadcastHandler>(intentListeners);
                for (BroadcastHandler listener : tempListeners) {
                    handled = listener.handleBroadcast(ActionManagerService.this, null, intent) ? true : handled;
                }

                // The three fallbacks below run only when no handler took the intent. Shortcut and
                // NFC intents end with a toast; a status bar notification intent opens the flow
                // list at its flow.name.
                if (!handled && "ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT".equals(intent.getAction())) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Shortcut trigger is not available.");
                    }
                    Toast.makeText(this, R.string.trigger_shortcut_not_available, Toast.LENGTH_LONG).show();
                    return START_STICKY;
                }

                if (!handled && "ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NFC_TAG".equals(intent.getAction())) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "NFC tag trigger is not available.");
                    }
                    Toast.makeText(this, R.string.trigger_nfc_tag_trigger_not_available, Toast.LENGTH_LONG).show();
                    return START_STICKY;
                }

                if (!handled && "ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR".equals(intent.getAction())) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Notification on Statusbar trigger is not available.");
                    }
                    Intent notificationIntent = new Intent(this, FlowListActivity.class);
                    notificationIntent.putExtra("flow.name", intent.getStringExtra("flow.name"));
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(notificationIntent);
                }
            }

            return START_STICKY;
        } finally {
            if (notificationWakeLock != null) {
                notificationWakeLock.release();
            }
        }
    }

    // Duplicates take precedence: the flow activity opens on the alphabetically first duplicate
    // name (TreeSet order) with the duplicate dialog flag. Otherwise it opens the first imported
    // flow and flags whether names were left unresolved. An import with neither result is only
    // logged. Failures reach the caller as AppException from importFlows.
    private void importCatalog(InputStream inputStream) {
        FlowImportResult result = importFlows(inputStream);
        TreeSet<String> duplicateFlows = result.getDuplicateFlowNames();
        TreeSet<String> importedFlows = result.getImportedFlowNames();

        if (!duplicateFlows.isEmpty()) {
            Intent answerIntent = new Intent(this, FlowActivity.class);
            answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answerIntent.putExtra("flow.name", duplicateFlows.iterator().next());
            answerIntent.putExtra("show_duplicate_flow_dialog", true);
            startActivity(answerIntent);
        } else if (!importedFlows.isEmpty()) {
            String flowDisplayText = importedFlows.iterator().next();
            Intent answerIntent = new Intent(this, FlowActivity.class);
            answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answerIntent.putExtra("flow.name", flowDisplayText);
            answerIntent.putExtra("show_premium_objects_not_imported_dialog", result.hasUnresolvedNames());
            startActivity(answerIntent);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Import produced unexpected results " + result);
            }
        }
    }

    // Explicit broadcast to ToggleAppWidgetProvider. It is sent after initialise and after each
    // change to a global variable.
    @SuppressWarnings("WeakerAccess")
    final void sendWidgetUpdate() {
        Intent managerIntent = new Intent(this, ToggleAppWidgetProvider.class);
        managerIntent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.TOGGLE_APP_WIDGET_UPDATE");
        sendBroadcast(managerIntent);
    }

    public void addIntentListener(BroadcastHandler intentListener) {
        intentListeners.add(intentListener);
    }

    public void removeIntentListener(BroadcastHandler intentListener) {
        intentListeners.remove(intentListener);
    }

    public void addServiceListener(ActionManagerListener serviceListener) {
        serviceListeners.add(serviceListener);
    }

    public void removeServiceListener(ActionManagerListener serviceListener) {
        serviceListeners.remove(serviceListener);
    }

    // Marks every running execution disposed first, then drops the preference listener and the
    // receiver. unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered, and that is only logged. Flows and variables are written synchronously, and only
    // if initialise succeeded, before the triggers are switched off. Flags and the holder are
    // reset last, so a later onCreate starts fresh.
    @Override
    public void onDestroy() {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Terminating service");
        }

        stopForeground(true);

        for (Object o : flows.values()) {
            Flow flow = (Flow) o;
            for (Object o1 : flow.getExecutions()) {
                FlowExecutionContext context = (FlowExecutionContext) o1;
                context.setDisposed(true);
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);

        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (IllegalArgumentException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Broadcast receiver was not registered", e);
            }
        }

        if (initialised) {
            // Checked again because storage may have gone away since start. In that case a toast
            // is shown and nothing is written.
            if (isExternalStorageAvailable()) {
                saveFlows(false, true);
                saveVariables();
            } else {
                Toast.makeText(this, getString(R.string.can_not_save_flows_external_storage_is_not_available), Toast.LENGTH_LONG).show();
            }
        }

        // All triggers, used or not, are switched off directly through setActive, so no listener
        // hears of it.
        for (Object o : triggers.values()) {
            Trigger trigger = (Trigger) o;
            trigger.setActive(false, this);
        }

        created = false;
        initialised = false;
        flowsLoaded = false;
        ActionManagerServiceHolder.instance.setService(null);
        super.onDestroy();
    }

    public boolean isInitialised() {
        return initialised;
    }

    public boolean isFlowsLoaded() {
        return flowsLoaded;
    }

    public boolean isLoadComplete() {
        return loadComplete;
    }

    public boolean isCreated() {
        return created;
    }

    // Does nothing until loading has fully succeeded, so a flows file that failed verification or
    // import is never replaced. The XML is built in memory on the calling thread, so later model
    // changes do not alter this snapshot; only the file write may move to a new thread. Toast
    // example: with the last toast 600 000 ms ago, none is shown, since the gap must exceed 900
    // 000 ms.
    public void saveFlows(boolean inBackground, boolean showErrors) {
        if (!flowsLoaded || !initialised || !loadComplete) {
            return;
        }

        if (!isExternalStorageAvailable()) {
            if (showErrors && (System.currentTimeMillis() - lastErrorToastTime) > (15 * 60 * 1000)) {
                Toast.makeText(this, getString(R.string.can_not_save_flows_external_storage_is_not_available), Toast.LENGTH_LONG).show();
                lastErrorToastTime = System.currentTimeMillis();
            }
            return;
        }

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            AutomationXml.exportAll(this, baos);

            if (inBackground) {
                new Thread() {

                    @Override
                    public void run() {
                        writeFlowsFile(baos);
                    }
                }.start();
            } else {
                writeFlowsFile(baos);
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not save flows", e);
            }
        }
    }

    // Synchronized so two background saves cannot write the temp file at once. The bytes go to
    // flows.xml.temp, which is then renamed over flows.xml. A checksum of the renamed file, keyed
    // by getHashKey, goes to the app-private flow_check file that verifyFlowFile reads at the next
    // start. Failures are only logged and skip the remaining steps. The duration is logged only
    // above 100 ms.
    private synchronized void writeFlowsFile(@NotNull ByteArrayOutputStream baos) {
        long start = System.currentTimeMillis();
        File tempFile = ActionManagerService.getFile("flows.xml.temp");
        File actualFile = ActionManagerService.getFile("flows.xml");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(tempFile);
            fileOutputStream.write(baos.toByteArray());
            // Closed before the rename so every byte is in the file when it becomes flows.xml.
            fileOutputStream.close();
            IoUtils.renameFile(tempFile, actualFile);
            String checksum = FileChecksums.computeChecksum(actualFile, getHashKey());
            File checksumFile = getFileStreamPath("flow_check");
            IoUtils.writeText(checksumFile, checksum, false, "UTF-8");
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not save flows", e);
            }
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
        }
        long duration = System.currentTimeMillis() - start;
        if (logger.isLoggable(Level.FINE)) {
            if (duration > 100) {
                logger.log(Level.FINE, "Saved flows in " + duration + " ms");
            }
        }
    }

    // Same temp-then-rename scheme as the flows file, using variables.bin.temp and variables.bin
    // and writing the map from copyMap through VariableMapSerializer. Unlike saveFlows it has no
    // load guard and no showErrors switch; its toast is throttled only by the shared
    // lastErrorToastTime.
    public void saveVariables() {
        if (!isExternalStorageAvailable()) {
            if ((System.currentTimeMillis() - lastErrorToastTime) > (15 * 60 * 1000)) {
                Toast.makeText(this, getString(R.string.can_not_save_variables_external_storage_is_not_available), Toast.LENGTH_LONG).show();
                lastErrorToastTime = System.currentTimeMillis();
            }
            return;
        }

        if (globalVariables != null) {
            File tempFile = getFile("variables.bin.temp");
            File actualFile = getFile("variables.bin");
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new FileOutputStream(tempFile));
                VariableMapSerializer.writeVariables(out, globalVariables.copyMap());
                out.close();
                IoUtils.renameFile(tempFile, actualFile);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Global Variables saved.");
                }
            } catch (IOException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not save the global variables", e);
                }
            } finally {
                IoUtils.closeQuietly(out);
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Global Variables are not initialized yet.");
            }
        }
    }

    // Without flows.xml the call counts as a first start: samples are created and both flags set,
    // with no import. Otherwise, with verify the checksum decides flowsLoaded, and a mismatch
    // throws DetailedException before any import; without verify, flowsLoaded is set directly. An
    // import failure empties all four maps, clears flowsLoaded and rethrows as AppException, with
    // loadComplete left false. onFlowsLoaded fires only after a completed load.
    @SuppressWarnings("OverlyLongMethod")
    public void loadFlows(boolean verify) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Loading flows");
        }

        File actualFile = ActionManagerService.getFile("flows.xml");
        if (!actualFile.exists()) {
            flowsLoaded = true;
            createSampleObjects();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Flow file '" + actualFile + "' not found. Sample objects successfully created.");
            }
            loadComplete = true;
            notifyFlowsLoaded();
            return;
        }

        if (verify) {
            verifyFlowFile(actualFile);
        } else {
            flowsLoaded = true;
        }

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(actualFile);
            AutomationXml.importAll(this, fileInputStream, !verify);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Flows successfully loaded");
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not load flows", ex);
            }
            flowsLoaded = false;
            flows.clear();
            actions.clear();
            conditions.clear();
            triggers.clear();
            throw new AppException(ex);
        } finally {
            IoUtils.closeQuietly(fileInputStream);
        }
        loadComplete = true;
        notifyFlowsLoaded();
    }

    // Reads the checksum stored in flow_check in app-private storage and compares it with one
    // computed over flows.xml using the device key. A mismatch clears flowsLoaded and throws
    // DetailedException; a read failure becomes AppException.
    private void verifyFlowFile(File actualFile) {
        try {
            String basicChecksum = IoUtils.readText(getFileStreamPath("flow_check"), "UTF-8");
            if (basicChecksum == null) {
                // Without a stored checksum there is nothing to verify; a new checksum is written on the next save.
                flowsLoaded = true;
            } else {
                String hashKey = getHashKey();
                boolean matches = FileChecksums.verifyChecksum(actualFile, hashKey, basicChecksum);
                if (matches) {
                    flowsLoaded = true;
                } else {
                    flowsLoaded = false;
                    throw new DetailedException();
                }
            }
        } catch (IOException ex) {
            throw new AppException("Could not verify flow file", ex);
        }
    }

    // Wraps every failure, checked or not, in AppException, so callers such as importCatalog catch
    // a single type.
    public FlowImportResult importFlows(@NotNull InputStream inputStream) {
        try {
            return AutomationXml.importFlows(this, inputStream);
        } catch (Exception e) {
            throw new AppException("Could not import flows", e);
        }
    }

    // The empty GlobalVariables from onCreate stays in place when variables.bin is missing or
    // unreadable; a read error also shows a toast. A null map from the serializer becomes an empty
    // one.
    private void loadVariables() {
        File actualFile = getFile("variables.bin");
        if (actualFile.exists()) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(actualFile));
                HashMap variables = VariableMapSerializer.readVariables(this, in);

                if (variables == null) {
                    variables = new HashMap();
                }
                globalVariables = new GlobalVariables(variables);

            } catch (IOException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Could not load variables", e);
                }
                Toast.makeText(this,
                        getString(R.string.could_not_read_global_variables),
                        Toast.LENGTH_LONG).show();
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
    }

    // Combines this device's ANDROID_ID with a fixed suffix, so a checksum written on a device
    // with another ANDROID_ID does not verify here.
    private String getHashKey() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "89389812312";
    }

    // When mkdirs fails it throws AppException carrying the storage state and whether the
    // directory and its parent exist. initialise does not catch it, so onCreate or onStartCommand
    // logs it and initialised stays false.
    private void createDataDirectory() {
        final File dataDirectory = ActionManagerService.getDataDirectory();
        if (!dataDirectory.exists()) {
            if (!dataDirectory.mkdirs()) {
                throw new AppException("Could not create directory '" + dataDirectory.getAbsolutePath() + "'. " +
                        "External storage available = " + ActionManagerService.isExternalStorageAvailable() + ", " +
                        "directory exists = " + dataDirectory.exists() + ", " +
                        "parent exists = " + ((dataDirectory.getParentFile() == null) ? false : dataDirectory.getParentFile().exists()) + ".");
            }
        }
    }

    // Stored even before logging is set up; initLogging hands the stored listener to the handler
    // it creates.
    public void setLogListener(@Nullable LogListener logListener) {
        this.logListener = logListener;
        if (flowLogHandler != null) {
            flowLogHandler.setListener(logListener);
        }
    }

    // Returns the list itself, not a copy; the log handler was given the same list.
    @NotNull
    public LinkedList<String> getMessageLog() {
        return logEntries;
    }

    // The service is registered as its own listener, and among these callbacks only
    // onTriggersChanged has work to do.
    @Override
    public void onServiceAttached(@NotNull ActionManagerService service) {
    }

    @Override
    public void onFlowsLoaded() {
    }

    @Override
    public void onFlowAdded(@NotNull Flow flow) {
    }

    @Override
    public void onFlowRemoved(@NotNull Flow flow) {
    }

    @Override
    public void onFlowRenamed(@NotNull Flow flow) {
    }

    @Override
    public void onFlowChanged(@NotNull Flow flow) {
    }

    // Fired by each trigger add, rename, removal and setTriggerEnabled, so the receiver filters
    // follow the set of active broadcast triggers.
    @Override
    public void onTriggersChanged() {
        registerActionReceiver();
    }

    @Override
    public void onActionsChanged() {
    }

    @Override
    public void onConditionsChanged() {
    }

    @Override
    public void onFlowGroupsChanged() {
    }

    // Reloads all preferences whatever the key, so the log level, file logging and foreground
    // state follow the change. Only debug_log also logs the new state.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        loadPreferences();
        if (key.equals("debug_log")) {
            if (debugLog) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Debug Log active");
                }
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Debug Log inactive");
                }
            }
        }
    }

    // An unparsable emergency_stop_count falls back to 60. It can run before initLogging, while
    // flowLogHandler is still null, and then only stores the flag. The foreground preference is
    // compared with the stored state, so startForeground and stopForeground run only on a change.
    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        emergencyStopCount = NumberInputs.parseIntOrDefault(sp.getString("emergency_stop_count", "60"), 60);
        debugLog = sp.getBoolean("debug_log", false);
        writeLogToSdcard = sp.getBoolean("write_log_to_sdcard", false);
        if (flowLogHandler != null) {
            flowLogHandler.setFileLoggingEnabled(writeLogToSdcard);
        }
        if (debugLog) {
            Logger.getLogger("").setLevel(Level.ALL);
        } else {
            Logger.getLogger("").setLevel(Level.INFO);
        }
        boolean foregroundServicePreference = sp.getBoolean("foreground_service", true);
        if (!foregroundService && foregroundServicePreference) {
            startForegroundNotification();
        } else if (foregroundService && !foregroundServicePreference) {
            stopForeground(true);
        }
        foregroundService = foregroundServicePreference;
    }

    // Uses notification id -3, apart from the -1 that showIntentNotification always uses. The
    // notification opens the flow list.
    private void startForegroundNotification() {
        String tickerText = getString(R.string.app_name);
        long icon = R.drawable.ic_stat_wand;
        Notification notification = new Notification((int) icon, tickerText, System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, FlowListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, IdGenerator.INSTANCE.nextId(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.foreground_service_running), contentIntent);
        startForeground(-3, notification);
    }

    public int getEmergencyStopCount() {
        return emergencyStopCount;
    }

    @Override
    public String toString() {
        return "ActionManagerService{" +
                '}';
    }

}
