/*
 * Defines a flow action that asks the time-tracker app to stop recording, either for everything or
 * only for matching projects or tasks. In the editor, showSummary fills the panel from an existing
 * action and wires listeners that keep the default name current, and readFromView copies the
 * widgets back into the fields. writeXml and readXml persist those same fields under matching tag
 * names. At run time, execute checks the installed app version and hands the work to a
 * StopRecordingTask, which reads the filter fields and sets wakeLock.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.DialogUtils;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.pgam.androidautomagic.util.UtilityException;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A Action implementation for stopping the recording of the Gleeo Time Tracker.
 */
public class GleeoStopRecordingAction extends BaseAction {

    /**
     * Shared with StopRecordingTask, which logs its progress and failures here under this action's
     * description.
     */
    @NonNls
    @NotNull
    static final Logger LOG = Logger.getLogger(GleeoStopRecordingAction.class.getName());
    /**
     * Set by StopRecordingTask when it sends the stop request, and holds the wake lock acquired
     * for that request.
     */
    @Nullable
    WakeLockTracker wakeLock;
    /**
     * The defaults are both flags true and both filters empty, which means stop regardless of
     * project or task. A filter is only sent with the request, or shown in the name, while its
     * flag is false.
     */
    boolean allProjects = true;
    boolean allTasks = true;
    @NotNull
    String projectFilter = "";
    @NotNull
    String taskFilter = "";
    /**
     * Sent with the stop request as the go-to-background extra.
     */
    boolean inBackground = false;

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        // Uses the stored fields, whereas the editor calls buildName with the live widget values.
        return buildName(context, allProjects, projectFilter, allTasks, taskFilter);
    }

    @NotNull
    String buildName(@NotNull Context context, boolean allProjects, String projectFilter, boolean allTasks, String taskFilter) {
        String name;

        // With no filter, the plain default string is used; otherwise each active filter adds its
        // prefix and value. Example: allProjects false, projectFilter "Home" and allTasks true
        // give a projectsDescription of a space, the projects prefix, a space and "Home". The
        // tasksDescription is empty, and both are passed into the filtered format string.
        if (allProjects && allTasks) {
            name = context.getResources().getString(R.string.action_gleeo_stop_recording_default_name);
        } else {
            String projectsDescription = allProjects ? ""
                    : " " + context.getResources().getString(R.string.projects_prefix_default_name) + " " + projectFilter;
            // Unlike the project part, the task part also ends with a trailing space.
            String tasksDescription = allTasks ? ""
                    : " " + context.getResources().getString(R.string.tasks_prefix_default_name) + " " + taskFilter + " ";

            name = context.getResources().getString(R.string.action_gleeo_stop_recording_filtered_default_name, projectsDescription, tasksDescription);
        }

        return name;
    }

    public boolean isAllProjects() {
        return allProjects;
    }

    public void setAllProjects(boolean allProjects) {
        this.allProjects = allProjects;
    }

    @NotNull
    public String getProjectFilter() {
        return projectFilter;
    }

    public void setProjectFilter(@NotNull String projectFilter) {
        this.projectFilter = projectFilter;
    }

    public boolean isAllTasks() {
        return allTasks;
    }

    public void setAllTasks(boolean allTasks) {
        this.allTasks = allTasks;
    }

    @NotNull
    public String getTaskFilter() {
        return taskFilter;
    }

    public void setTaskFilter(@NotNull String taskFilter) {
        this.taskFilter = taskFilter;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection outgoingConnection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {

        ActionManagerService service = executionContext.getActionManagerService();
        // The installed app must meet a minimum version before anything is sent. Otherwise the
        // user is notified and the action ends with a UtilityException instead of starting the
        // task.
        if (!DialogUtils.isInstalledVersionAtLeast(service, 23)) {
            service.showFlowNotification(
                    service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow, -2);
            flow.onActionEnd(flowExecutionContext, outgoingConnection, (ActionNode) node, this, new UtilityException("Gleeo Time Tracker missing or too old"), executionContext);
        } else {
            // The task reports the end of the action itself, so execute returns on this path
            // without calling onActionEnd.
            new StopRecordingTask(this, service, executionContext, flow, flowExecutionContext, outgoingConnection, node).start();
        }
    }

    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
        // Tag names must match those read in readXml; the filter tags keep the "List" suffix
        // even though the fields do not.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Booleans are written as "true" or "false", which readXml turns back with
        // Boolean.parseBoolean; the filters are written as their raw text.
        serializer.startTag("", "allProjects").text(String.valueOf(allProjects)).endTag("", "allProjects");
        serializer.startTag("", "projectFilterList").text(projectFilter).endTag("", "projectFilterList");
        serializer.startTag("", "allTasks").text(String.valueOf(allTasks)).endTag("", "allTasks");
        serializer.startTag("", "taskFilterList").text(taskFilter).endTag("", "taskFilterList");
        serializer.startTag("", "background").text(String.valueOf(inBackground)).endTag("", "background");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Tracks the element whose text is expected. It is cleared at every other end tag, so text
        // between elements is not assigned to any field.
        String currentTagName = null;
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // The end of the enclosing action element stops reading, leaving the parser
                    // positioned on that end tag.
                    if ("action".equals(parser.getName())) {
                        return;
                    } else {
                        currentTagName = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // An element with no text, such as an empty filter, produces no TEXT event, so
                    // its field keeps its current value. Boolean text other than "true" in any
                    // case reads as false, and unknown tags are skipped.
                    String text = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("allProjects".equals(currentTagName)) {
                            allProjects = Boolean.parseBoolean(text);
                        } else if ("projectFilterList".equals(currentTagName)) {
                            projectFilter = text;
                        } else if ("allTasks".equals(currentTagName)) {
                            allTasks = Boolean.parseBoolean(text);
                        } else if ("taskFilterList".equals(currentTagName)) {
                            taskFilter = text;
                        } else if ("background".equals(currentTagName)) {
                            inBackground = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                // Reaching the end of the document without the action end tag also returns,
                // keeping whatever was read so far.
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void showSummary(@NotNull ActionActivity context, @NotNull ViewGroup panel, Action action) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates the form into panel; the widgets below are then looked up inside it.
        inflater.inflate(R.layout.action_gleeo_stop_recording, panel);

        final Button selectProjectsButton = (Button) panel.findViewById(R.id.project_selection_button);
        Button selectTasksButton = (Button) panel.findViewById(R.id.task_selection_button);
        CheckBox stopAllProjectsCheckbox = (CheckBox) panel.findViewById(R.id.stop_all_projects_check_box);
        EditText projectFilterEditText = (EditText) panel.findViewById(R.id.project_filter_edit_text);
        CheckBox stopAllTasksCheckbox = (CheckBox) panel.findViewById(R.id.stop_all_tasks_check_box);
        EditText taskFilterEditText = (EditText) panel.findViewById(R.id.task_filter_edit_text);
        CheckBox inBackgroundCheckbox = (CheckBox) panel.findViewById(R.id.gleeo_in_background_check_box);

        // These defaults stay when the passed action is null or of another type; for a
        // stop-recording action they are overwritten with its settings next.
        stopAllProjectsCheckbox.setChecked(true);
        stopAllTasksCheckbox.setChecked(true);
        inBackgroundCheckbox.setChecked(false);

        if (action instanceof GleeoStopRecordingAction) {
            GleeoStopRecordingAction recordingAction = (GleeoStopRecordingAction) action;

            stopAllProjectsCheckbox.setChecked(recordingAction.isAllProjects());
            projectFilterEditText.setText(String.valueOf(recordingAction.getProjectFilter()));
            stopAllTasksCheckbox.setChecked(recordingAction.isAllTasks());
            taskFilterEditText.setText(String.valueOf(recordingAction.getTaskFilter()));
            inBackgroundCheckbox.setChecked(recordingAction.isInBackground());
        }

        // Each filter field and its selection button are usable only while the matching "all" box
        // is unchecked.
        projectFilterEditText.setEnabled(!stopAllProjectsCheckbox.isChecked());
        selectProjectsButton.setEnabled(!stopAllProjectsCheckbox.isChecked());
        taskFilterEditText.setEnabled(!stopAllTasksCheckbox.isChecked());
        selectTasksButton.setEnabled(!stopAllTasksCheckbox.isChecked());

        // Listeners are attached only after the widgets are filled, so loading the values does not
        // fire them; the default name is instead computed once explicitly below.
        selectProjectsButton.setOnClickListener(new ProjectSelectionClickListener(this, context, projectFilterEditText));
        selectTasksButton.setOnClickListener(new TaskSelectionClickListener(this, context, taskFilterEditText));

        // One watcher serves both filter fields, because the name depends on both.
        FilterTextWatcher filterTextWatcher = new FilterTextWatcher(this, context, stopAllProjectsCheckbox, projectFilterEditText, stopAllTasksCheckbox,
                taskFilterEditText);
        projectFilterEditText.addTextChangedListener(filterTextWatcher);
        taskFilterEditText.addTextChangedListener(filterTextWatcher);
        stopAllProjectsCheckbox.setOnCheckedChangeListener(new StopAllProjectsCheckListener(this, projectFilterEditText, stopAllProjectsCheckbox, selectProjectsButton,
                context,
                stopAllTasksCheckbox, taskFilterEditText));
        stopAllTasksCheckbox.setOnCheckedChangeListener(new StopAllTasksCheckListener(this, taskFilterEditText, stopAllTasksCheckbox, selectTasksButton,
                context,
                stopAllProjectsCheckbox, projectFilterEditText));

        context.setDefaultName(buildName(context, stopAllProjectsCheckbox.isChecked(), projectFilterEditText.getText().toString(), stopAllTasksCheckbox.isChecked(),
                taskFilterEditText.getText().toString()));

        DialogUtils.showUpgradeDialog(context, R.string.gleeo_time_tracker_installation_missing_action, R.string.gleeo_time_tracker_installation_too_old_action, 0x001b);
    }

    @Override
    public void readFromView(@NotNull ViewGroup panel) {
        // Copies every widget back into the fields, mirroring the lookups in showSummary; filter
        // text is stored even while its "all" box is checked.
        CheckBox stopAllProjectsCheckbox = (CheckBox) panel.findViewById(R.id.stop_all_projects_check_box);
        setAllProjects(stopAllProjectsCheckbox.isChecked());

        EditText recordingProjectFilterEditText = (EditText) panel.findViewById(R.id.project_filter_edit_text);
        setProjectFilter(recordingProjectFilterEditText.getText().toString());

        CheckBox stopAllTasksCheckbox = (CheckBox) panel.findViewById(R.id.stop_all_tasks_check_box);
        setAllTasks(stopAllTasksCheckbox.isChecked());

        EditText recordingTaskFilterEditText = (EditText) panel.findViewById(R.id.task_filter_edit_text);
        setTaskFilter(recordingTaskFilterEditText.getText().toString());

        CheckBox inBackgroundCheckbox = (CheckBox) panel.findViewById(R.id.gleeo_in_background_check_box);
        setInBackground(inBackgroundCheckbox.isChecked());
    }

    @Override
    public Set getNames() {
        // Adds four names to the set returned by the superclass and returns that same set.
        final Set names = super.getNames();
        names.add("recording");
        names.add("recording_project_title");
        names.add("recording_task_name");
        names.add("recording_start");
        return names;
    }
}
