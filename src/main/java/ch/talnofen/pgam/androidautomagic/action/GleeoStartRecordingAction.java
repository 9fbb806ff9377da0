/*
 * Starts a recording in an external time-tracking app for a project and task, and lets the user
 * edit and persist that setting. execute checks the installed app version, then fetches the app's
 * current recording state through a BackgroundTask. onComplete compares that state with the
 * placeholder-expanded names and either sends a start-recording intent while holding a screen wake
 * lock, or skips when that project and task are already being recorded. Each of these paths ends
 * with flow.onActionEnd, passing an exception on failure. showSummary builds the editor with pick
 * lists read from the app's content provider, and readFromView, writeXml and readXml move the same
 * values.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.DialogUtils;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.TimeRecorderSync;
import ch.talnofen.pgam.androidautomagic.util.UtilityException;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GleeoStartRecordingAction extends BaseAction {

    @NonNls
    @NotNull
    static final Logger LOGGER = Logger.getLogger(GleeoStartRecordingAction.class.getName());

    /**
     * Raw text as entered, which may contain placeholders; they are expanded by
     * PlaceholderFormatter only at execution time.
     */
    @NotNull
    String projectName;

    @NotNull
    String taskName;

    /**
     * Holds the wake lock acquired for the most recent start request; it stays null until execute
     * first sends one.
     */
    @Nullable
    WakeLockTracker recordingLock;

    /**
     * Sent to the external app as the go.to.background extra; false unless set by the editor or by
     * imported XML.
     */
    boolean inBackground;

    public GleeoStartRecordingAction() {
        projectName = "";
        taskName = "";
        inBackground = false;
    }

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        // Uses the stored raw names, so any placeholders appear unexpanded in the suggested name.
        return buildName(context, projectName, taskName);
    }

    @NotNull
    private String buildName(@NotNull Context context, @NonNls String project, @NonNls String task) {
        // Shared by getDefaultName and the live text watcher, so the suggestion shown while
        // editing matches the one produced from saved values.
        return context.getResources().getString(R.string.action_gleeo_start_recording_default_name, project, task);
    }

    @NotNull
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(@NotNull String projectName) {
        this.projectName = projectName;
    }

    @NotNull
    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(@NotNull String taskName) {
        this.taskName = taskName;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    @Override
    public void execute(@NotNull final Flow flow, final FlowExecutionContext flowExecutionContext,
                        @NotNull final Connection connection, @NotNull final Node node,
                        @NotNull final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManagerService();

        // Checks the installed version before any background work; on failure the user gets a
        // notification and the flow receives a UtilityException as this action's error.
        if (!DialogUtils.isInstalledVersionAtLeast(service, 23)) {
            service.showFlowNotification(
                    service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow, -2
            );

            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this,
                    new UtilityException("Gleeo Time Tracker missing or too old"), executionContext);

            // Returning here keeps the background fetch from running after the action has already
            // been reported as ended.
            return;
        }

        // compute fetches the app's recording properties, and onComplete decides what to do with
        // them via getResult.
        new BackgroundTask() {

            @Override
            public Object compute() {
                return fetchProperties();
            }

            public HashMap fetchProperties() {
                TimeRecorderSync.throttleUpdate();
                return TimeRecorderSync.fetchRecordingProperties(service);
            }

            @Override
            protected void onComplete() {
                try {
                    // A missing "recording" key parses as false, since Boolean.parseBoolean(null)
                    // is false, so such a result is treated as not recording. A value that is not
                    // a String fails the cast and is handled by the catch below.
                    HashMap map = (HashMap) Preconditions.requireNonNullValue(getResult());
                    boolean isRecording = Boolean.parseBoolean((String) map.get("recording"));

                    // Placeholders are expanded anew on each run, and both the comparison and the
                    // intent extras use the expanded values.
                    String project = PlaceholderFormatter.format(executionContext, projectName);
                    String task = PlaceholderFormatter.format(executionContext, taskName);

                    // Sends a start request unless the exact project and task are already running,
                    // compared case-sensitively. Example: with recording=true, project title Work
                    // and task Mail, names expanding to Work and Mail take the else branch and
                    // send nothing, while a task expanding to Call sends a start.
                    if (!isRecording
                            || !project.equals(map.get("recordingProjectTitle"))
                            || !task.equals(map.get("recordingTaskName"))) {

                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormat.describeItem(flow, GleeoStartRecordingAction.this)
                                    + " Sending start recording of '" + project + "'" + ", '" + task + "'"
                                    + " to Gleeo Time Tracker");
                        }

                        PowerManager powerManager = (PowerManager) executionContext.getActionManagerService().getSystemService(Context.POWER_SERVICE);
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so
                        // the activity started below can be shown even when the device is asleep.
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                LogFormat.describeItem(flow, GleeoStartRecordingAction.this));
                        WakeLockTracker lock = new WakeLockTracker(service, wakeLock, LogFormat.describeItem(flow, GleeoStartRecordingAction.this));
                        lock.acquire(30000L);
                        // The tracker is kept in a field and is not released in this method.
                        recordingLock = lock;

                        // An implicit intent identified by action and MIME type; the extras carry
                        // the expanded names and the background flag.
                        final Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING");
                        intent.setType("application/x-androidtimerecorder");
                        intent.putExtra("project.name", project);
                        intent.putExtra("task.name", task);
                        intent.putExtra("go.to.background", inBackground);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the service context rather than from an activity.
                        intent.addFlags(
                                Intent.FLAG_FROM_BACKGROUND
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        );

                        try {
                            service.startActivity(intent);
                            // Success is reported only after startActivity returns, meaning some
                            // activity accepted the intent.
                            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, GleeoStartRecordingAction.this, null, executionContext);
                        } catch (ActivityNotFoundException e) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, LogFormat.describeItem(flow, GleeoStartRecordingAction.this), e);
                            }
                            service.showIntentNotification(
                                    service.getResources().getString(R.string.gleeo_is_missing_title),
                                    service.getResources().getString(R.string.gleeo_is_missing_message),
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder"))
                            );

                            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, GleeoStartRecordingAction.this, e, executionContext);
                        }

                    } else {
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormat.describeItem(flow, GleeoStartRecordingAction.this)
                                    + " Gleeo Time Tracker is already recording project '" + project + "'"
                                    + " and task '" + task + "'. Ignoring action."
                            );
                        }
                        flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, GleeoStartRecordingAction.this, null, executionContext);
                    }
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormat.describeItem(flow, GleeoStartRecordingAction.this) + " Could not start recording", e);
                    }
                    flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, GleeoStartRecordingAction.this, e, executionContext);
                }
            }

        }.start();
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer xmlSerializer) throws IOException {
        // Writes five elements in a fixed order, with booleans as "true" or "false"; the tag names
        // must stay in sync with readXml.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "projectName").text(projectName).endTag("", "projectName");
        xmlSerializer.startTag("", "taskName").text(taskName).endTag("", "taskName");
        xmlSerializer.startTag("", "background").text(String.valueOf(inBackground)).endTag("", "background");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xmlPullParser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Pull loop: it remembers the latest start tag and assigns the next text to the matching
        // field, ignoring unknown tags. It stops at the closing action tag or at the end of the
        // document. An empty element produces no text event, so, for example, a saved empty
        // projectName leaves the field at its constructor value "".
        String currentTag = null;
        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("projectName".equals(currentTag)) {
                            projectName = text;
                        } else if ("taskName".equals(currentTag)) {
                            taskName = text;
                        } else if ("background".equals(currentTag)) {
                            inBackground = Boolean.parseBoolean(text);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String tagName = xmlPullParser.getName();
                    if ("action".equals(tagName)) {
                        return;
                    }
                    // Clearing the tag stops whitespace between elements from being assigned to
                    // the field that just closed, for example the newline after a name element
                    // overwriting name.
                    currentTag = null;
                    break;

                case XmlPullParser.END_DOCUMENT:
                    return;
                default:
            }
        }
    }

    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull final ViewGroup summaryLayout, @Nullable Action oldAction) {
        // Replaces BaseAction's version: instead of setting the default name once, it keeps the
        // name updated as the fields change.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_gleeo_start_recording, summaryLayout);

        final Button selectProjectButton = (Button) summaryLayout.findViewById(R.id.project_name_button);
        final EditText projectNameEditText = (EditText) summaryLayout.findViewById(R.id.project_name_edit_text);
        final EditText taskNameEditText = (EditText) summaryLayout.findViewById(R.id.task_name_edit_text);
        final CheckBox inBackgroundCheckBox = (CheckBox) summaryLayout.findViewById(R.id.gleeo_in_background_check_box);

        // Reset first so that a new action, or an old one of another type, starts unchecked with
        // empty fields.
        inBackgroundCheckBox.setChecked(false);

        if (oldAction instanceof GleeoStartRecordingAction) {
            GleeoStartRecordingAction oldActionTemp = (GleeoStartRecordingAction) oldAction;

            projectNameEditText.setText(String.valueOf(oldActionTemp.getProjectName()));
            taskNameEditText.setText(String.valueOf(oldActionTemp.getTaskName()));

            inBackgroundCheckBox.setChecked(oldActionTemp.isInBackground());
        }

        ScriptHighlighter.highlight(projectNameEditText);
        ScriptHighlighter.highlight(taskNameEditText);

        // Recomputes the suggested name from the current raw field text on every edit.
        TextWatcher textWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildName(activity, projectNameEditText.getText().toString(), taskNameEditText.getText().toString()));
            }

        };

        selectProjectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The case-insensitive TreeSet sorts titles and merges those differing only in
                // case; for "Work" then "work", only "Work" is kept and shown.
                TreeSet<String> projectNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                Cursor cursor = activity.managedQuery(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/project"), null, null, null, null);
                // With no cursor, the list stays empty and the dialog opens without items.
                if (cursor != null) {
                    int titleColumnIndex = cursor.getColumnIndex("title");
                    while (cursor.moveToNext()) {
                        projectNames.add(cursor.getString(titleColumnIndex));
                    }
                }

                final String[] items = projectNames.toArray(new String[projectNames.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.select_project_title))
                        .setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Setting the text fires the watcher added below, so the suggested
                                // name follows the pick.
                                String selectedProjectName = items[item];
                                projectNameEditText.setText(selectedProjectName);
                            }

                        })
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Just close the dialog
                            }

                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

        });

        Button selectTaskButton = (Button) summaryLayout.findViewById(R.id.task_name_button);
        selectTaskButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Looks up the project id by exact title; if several rows match, the last id read
                // is used.
                String selectedProjectName = projectNameEditText.getText().toString();
                String projectId = null;
                Cursor projectCursor = activity.managedQuery(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/project"), null, "title=?", new String[]{selectedProjectName}, null);
                if (projectCursor != null) {
                    int idColumnIndex = projectCursor.getColumnIndex("_id");
                    // Once a cursor exists, an unmatched title leaves the id as "", so the task
                    // query searches for project_id "".
                    projectId = "";
                    while (projectCursor.moveToNext()) {
                        projectId = projectCursor.getString(idColumnIndex);
                    }
                }

                TreeSet<String> taskNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                Cursor taskCursor = activity.managedQuery(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/task"), null, "project_id=?", new String[]{projectId}, null);
                if (taskCursor != null) {
                    int titleColumnIndex = taskCursor.getColumnIndex("title");
                    while (taskCursor.moveToNext()) {
                        taskNames.add(taskCursor.getString(titleColumnIndex));
                    }
                }

                final String[] items = taskNames.toArray(new String[taskNames.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.select_task_title))
                        .setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                String selectedTaskName = items[item];
                                // Also fires the watcher, updating the suggested name.
                                taskNameEditText.setText(selectedTaskName);
                            }

                        })
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Just close the dialog
                            }

                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

        });

        // The listeners are added after prefilling so the prefill does not trigger them; the
        // explicit call below sets the initial suggested name once.
        projectNameEditText.addTextChangedListener(textWatcher);
        taskNameEditText.addTextChangedListener(textWatcher);
        activity.setDefaultName(buildName(activity, projectNameEditText.getText().toString(), taskNameEditText.getText().toString()));

        // Runs on each build of the summary, passing the message resources for a missing and a
        // too-old installation.
        DialogUtils.showUpgradeDialog(activity,
                R.string.gleeo_time_tracker_installation_missing_action,
                R.string.gleeo_time_tracker_installation_too_old_action
                , 27
        );

    }

    @Override
    public void readFromView(@NotNull ViewGroup summaryLayout) {
        // Reads the view ids that showSummary inflated, so it must be called on that same layout;
        // the values are stored raw, with placeholders left unexpanded.
        EditText projectNameEditText = (EditText) summaryLayout.findViewById(R.id.project_name_edit_text);
        setProjectName(projectNameEditText.getText().toString());
        EditText taskNameEditText = (EditText) summaryLayout.findViewById(R.id.task_name_edit_text);
        setTaskName(taskNameEditText.getText().toString());

        CheckBox inBackgroundCheckBox = (CheckBox) summaryLayout.findViewById(R.id.gleeo_in_background_check_box);
        setInBackground(inBackgroundCheckBox.isChecked());

    }

}
