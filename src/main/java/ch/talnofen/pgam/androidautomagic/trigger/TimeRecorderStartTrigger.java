/*
 * Trigger that fires when the time recorder app broadcasts a recording start, optionally only for
 * chosen projects and tasks. Between onStart and onStop it is registered with the
 * ActionManagerService as an intent listener. handleBroadcast checks the event type and the
 * filters, then runs the trigger with the project, task and start time as variables. Two flags and
 * two CSV filter strings form its state. writeXml and readXml persist them, showTriggerInfo fills
 * the editor widgets and wires the listener classes, and populateView copies the widgets back.
 * buildTitle derives the default name from the same four values.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;
import ch.talnofen.pgam.androidautomagic.util.DialogUtils;
import ch.talnofen.pgam.androidautomagic.util.TimeRecorderSync;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TimeRecorderStartTrigger extends AbstractTrigger implements BroadcastHandler {

    @NonNls
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(TimeRecorderStartTrigger.class.getName());

    /**
     * This is the only action requested through getIntentActions. handleBroadcast compares against
     * the same literal.
     */
    @NotNull
    private static final String[] ACTIONS = {"ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT"};

    /**
     * The flags start off and the filters start empty, so a new trigger fires on every start event
     * and gets the unfiltered name.
     */
    private boolean projectFilterEnabled = false;

    private boolean taskFilterEnabled = false;

    @NotNull
    private String projectFilter = "";

    @NotNull
    private String taskFilter = "";

    @Override
    @NotNull
    public String getDescription(@NotNull final Context context) {
        // Describes the saved settings with the same wording the editor suggests for them.
        return buildTitle(context, projectFilterEnabled, projectFilter, taskFilterEnabled, taskFilter);
    }

    @NotNull
    String buildTitle(@NotNull final Context context, final boolean projectFilterEnabled, final String projectFilter, final boolean taskFilterEnabled, final String taskFilter) {
        if ((!projectFilterEnabled) && (!taskFilterEnabled)) {
            return context.getResources().getString(getDefaultNameId());
        } else {
            String projectFilterPart = "";
            String taskFilterPart = "";
            if (projectFilterEnabled) {
                projectFilterPart = ' ' + context.getResources().getString(R.string.projects_prefix_default_name) + ' ' + projectFilter;
            }
            if (taskFilterEnabled) {
                // Unlike the project part, the task part also ends with a space.
                taskFilterPart = ' ' + context.getResources().getString(R.string.tasks_prefix_default_name) + ' ' + taskFilter + ' ';
            }
            return context.getResources().getString(getFilteredDefaultNameId(), projectFilterPart, taskFilterPart);
        }
    }

    /**
     * The event.type of the recorder's broadcast that fires this trigger; its twin for the stop
     * event overrides this and the two name resources below.
     */
    @NonNls
    @NotNull
    String getEventType() {
        return "start";
    }

    int getDefaultNameId() {
        return R.string.trigger_gleeo_recording_started_default_name;
    }

    int getFilteredDefaultNameId() {
        return R.string.trigger_gleeo_recording_started_filtered_default_name;
    }

    public boolean getProjectFilterEnabled() {
        return projectFilterEnabled;
    }

    /**
     * Stores the value as given: true turns the project filter on, despite the parameter name.
     */
    public void setProjectFilterEnabled(final boolean ignoreProjectFilterEnabled) {
        this.projectFilterEnabled = ignoreProjectFilterEnabled;
    }

    @NotNull
    public String getProjectFilter() {
        return projectFilter;
    }

    /**
     * The text is kept as the raw CSV line from the edit field. buildTitle shows it verbatim.
     */
    public void setProjectFilter(@NotNull final String projectFilter) {
        this.projectFilter = projectFilter;
    }

    public boolean getTaskFilterEnabled() {
        return taskFilterEnabled;
    }

    /**
     * Stores the value as given: true turns the task filter on.
     */
    public void setTaskFilterEnabled(final boolean ignoreTaskFilterEnabled) {
        this.taskFilterEnabled = ignoreTaskFilterEnabled;
    }

    @NotNull
    public String getTaskFilter() {
        return taskFilter;
    }

    /**
     * The task filter is likewise kept as one unparsed CSV line.
     */
    public void setTaskFilter(@NotNull final String taskFilter) {
        this.taskFilter = taskFilter;
    }

    @Override
    public void onStart(@NotNull final ActionManagerService actionManagerService) {
        // Broadcasts reach handleBroadcast only while this registration is in place. onStop
        // removes it, so a stopped trigger gets no further calls.
        actionManagerService.addIntentListener(this);
    }

    @Override
    public void onStop(@NotNull final ActionManagerService actionManagerService) {
        actionManagerService.removeIntentListener(this);
    }

    @Override
    public boolean handleBroadcast(@NotNull final ActionManagerService actionManagerService, final BroadcastReceiver broadcastReceiver, @NotNull final Intent intent) {
        if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT".equals(intent.getAction())) {
            if (!isActive()) {
                // The isLoggable guard avoids building the log string when FINE logging is off.
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
                }
                return false;
            }

            final Bundle extras = intent.getExtras();
            // Only events of this trigger's type count; missing extras or any other event type are
            // consumed without firing.
            if (extras != null && getEventType().equals(extras.getString("event.type"))) {
                final String projectTitle = extras.getString("project.name");
                final String taskName = extras.getString("task.name");
                // Bundle.getLong yields 0 when the start extra is absent.
                final long startTime = extras.getLong("start");

                // Both names must be present. Matching against the flags and CSV filters is left
                // to TimeRecorderSync.
                if (projectTitle != null && taskName != null
                        && TimeRecorderSync.matchesProjectFilter(this, projectTitle, taskName, projectFilterEnabled, projectFilter, taskFilterEnabled, taskFilter)) {
                    // Each firing gets a fresh context, and its variables use exactly the names
                    // that getNames adds.
                    final ExecutionContext executionContext = new ExecutionContext(actionManagerService, this, actionManagerService.getGlobalVariables());
                    executionContext.getVariables().set("project_title", projectTitle);
                    executionContext.getVariables().set("task_name", taskName);
                    executionContext.getVariables().set("start", startTime);

                    AbstractTrigger.execute(executionContext, this);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @NotNull
    @Override
    public String[] getIntentActions() {
        return ACTIONS;
    }

    @Override
    public void writeXml(@NotNull final ActionManagerService actionManagerService, @NotNull final XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "projectFilterEnabled").text(String.valueOf(projectFilterEnabled)).endTag("", "projectFilterEnabled");
        serializer.startTag("", "projectFilterList").text(projectFilter).endTag("", "projectFilterList");
        serializer.startTag("", "taskFilterEnabled").text(String.valueOf(taskFilterEnabled)).endTag("", "taskFilterEnabled");
        serializer.startTag("", "taskFilterList").text(taskFilter).endTag("", "taskFilterList");
    }

    @Override
    public void readXml(@NotNull final ActionManagerService actionManagerService, @NotNull final XmlPullParser parser, @NotNull final ImportState importState) throws IOException, XmlPullParserException {
        String name = null;
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    final String value = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            // Reads back the enabled field that writeXml stored under this tag.
                            enabled = Boolean.parseBoolean(value);
                        } else if ("name".equals(name)) {
                            this.name = value;
                        } else if ("projectFilterEnabled".equals(name)) {
                            projectFilterEnabled = Boolean.parseBoolean(value);
                        } else if ("projectFilterList".equals(name)) {
                            projectFilter = value;
                        } else if ("taskFilterEnabled".equals(name)) {
                            taskFilterEnabled = Boolean.parseBoolean(value);
                        } else if ("taskFilterList".equals(name)) {
                            taskFilter = value;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Returning here stops on the trigger's own end tag, so content after it is
                    // left for the caller.
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // The remembered name is cleared after each end tag, so whitespace between
                    // elements cannot overwrite the field just read.
                    name = null;
                    break;

                default:
                    // ignore
            }

            eventType = parser.next();
        }
    }

    @Override
    public void showTriggerInfo(@NotNull final TriggerActivity triggerActivity, @NotNull final ViewGroup infoView, @Nullable final Trigger trigger) {
        final LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.trigger_gleeo_recording_started, infoView);

        final Button projectFilterButton = (Button) infoView.findViewById(R.id.project_filter_button);
        final Button taskFilterButton = (Button) infoView.findViewById(R.id.task_filter_button);

        final CheckBox projectFilterEnabledCheckBox = (CheckBox) infoView.findViewById(R.id.project_filter_check_box);
        final EditText projectFilterEditText = (EditText) infoView.findViewById(R.id.project_filter_edit_text);

        final CheckBox taskFilterEnabledCheckBox = (CheckBox) infoView.findViewById(R.id.task_filter_check_box);
        final EditText taskFilterEditText = (EditText) infoView.findViewById(R.id.task_filter_edit_text);

        if (trigger instanceof TimeRecorderStartTrigger) {
            final TimeRecorderStartTrigger gleeoRecordingStartedTrigger = (TimeRecorderStartTrigger) trigger;

            projectFilterEnabledCheckBox.setChecked(gleeoRecordingStartedTrigger.getProjectFilterEnabled());
            projectFilterEditText.setText(String.valueOf(gleeoRecordingStartedTrigger.getProjectFilter()));

            taskFilterEnabledCheckBox.setChecked(gleeoRecordingStartedTrigger.getTaskFilterEnabled());
            taskFilterEditText.setText(String.valueOf(gleeoRecordingStartedTrigger.getTaskFilter()));
        } else {
            projectFilterEnabledCheckBox.setChecked(false);
            taskFilterEnabledCheckBox.setChecked(false);
        }

        // The initial enabled states mirror the boxes, just as the check listeners do on later
        // toggles.
        projectFilterEditText.setEnabled(projectFilterEnabledCheckBox.isChecked());
        projectFilterButton.setEnabled(projectFilterEnabledCheckBox.isChecked());

        taskFilterEditText.setEnabled(taskFilterEnabledCheckBox.isChecked());
        taskFilterButton.setEnabled(taskFilterEnabledCheckBox.isChecked());

        projectFilterButton.setOnClickListener(new ProjectFilterClickListener(this, triggerActivity, projectFilterEditText));
        taskFilterButton.setOnClickListener(new TaskFilterClickListener(this, triggerActivity, taskFilterEditText));

        // One watcher serves both fields, because it reads all four widgets on every change
        // anyway.
        final FilterTextWatcher filterTextWatcher = new FilterTextWatcher(this, triggerActivity, projectFilterEnabledCheckBox, projectFilterEditText, taskFilterEnabledCheckBox, taskFilterEditText);

        projectFilterEditText.addTextChangedListener(filterTextWatcher);

        taskFilterEditText.addTextChangedListener(filterTextWatcher);

        projectFilterEnabledCheckBox.setOnCheckedChangeListener(new ProjectCheckListener(this, projectFilterEditText, projectFilterEnabledCheckBox, projectFilterButton, triggerActivity, taskFilterEnabledCheckBox, taskFilterEditText));

        taskFilterEnabledCheckBox.setOnCheckedChangeListener(new TaskCheckListener(this, taskFilterEditText, taskFilterEnabledCheckBox, taskFilterButton, triggerActivity, projectFilterEnabledCheckBox, projectFilterEditText));

        // Sets the initial suggested name, because no listener has fired yet.
        triggerActivity.setDefaultName(buildTitle(triggerActivity, projectFilterEnabledCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                taskFilterEnabledCheckBox.isChecked(), taskFilterEditText.getText().toString()));

        // Hands DialogUtils the two message resources for a missing or outdated time recorder
        // installation, along with the number 23.
        DialogUtils.showUpgradeDialog(triggerActivity, R.string.gleeo_time_tracker_installation_missing_action,
                R.string.gleeo_time_tracker_installation_too_old_action, 23);
    }

    @Override
    public void populateView(@NotNull final ViewGroup infoView) {
        final CheckBox projectFilterEnabledCheckBox = (CheckBox) infoView.findViewById(R.id.project_filter_check_box);
        setProjectFilterEnabled(projectFilterEnabledCheckBox.isChecked());

        final EditText projectFilterEditText = (EditText) infoView.findViewById(R.id.project_filter_edit_text);
        setProjectFilter(projectFilterEditText.getText().toString());

        final CheckBox taskFilterEnabledCheckBox = (CheckBox) infoView.findViewById(R.id.task_filter_check_box);
        setTaskFilterEnabled(taskFilterEnabledCheckBox.isChecked());

        final EditText taskFilterEditText = (EditText) infoView.findViewById(R.id.task_filter_edit_text);
        setTaskFilter(taskFilterEditText.getText().toString());
    }

    @Override
    public Set getNames() {
        // Adds the three variables that handleBroadcast sets to the names returned by the
        // superclass.
        final Set names = super.getNames();
        names.add("project_title");
        names.add("task_name");
        names.add("start");
        return names;
    }
}
