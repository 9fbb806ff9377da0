/*
 * Defines a flow condition that asks the time recorder app whether it is recording and, when a
 * filter is turned on, whether the current project or task matches an escaped list of names. The
 * editor side has two parts: initView builds checkboxes, text fields and pick-list dialogs and
 * keeps the condition name current while the user edits, and readView copies that widget state
 * into the four filter fields. writeXml and readXml persist the same fields under the same element
 * names. At run time execute checks the installed version, fetches the recording properties in a
 * BackgroundTask and copies them into the execution context. It then resolves placeholders in the
 * filter lists, evaluates the match and reports the result through flow.onConditionEnd.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.DialogUtils;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.TimeRecorderSync;
import ch.talnofen.pgam.androidautomagic.util.UtilityException;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Condition that checks whether the Gleeo time recorder is recording, with optional project and task filters.
 */
public class GleeoRecordingCondition extends BaseCondition {

    /**
     * Shared logger. The failure path in execute writes a SEVERE entry here with the flow item
     * description and the thrown error.
     */
    @NonNls
    static final Logger LOG = Logger.getLogger(GleeoRecordingCondition.class.getName());

    /**
     * Each flag says whether its list is applied at execution time; a list is ignored while its
     * flag is false but is still persisted and shown in the editor.
     */
    boolean projectFilterEnabled;
    boolean taskFilterEnabled;
    @NotNull
    String projectFilterList;
    @NotNull
    String taskFilterList;

    /**
     * Starts with both filters off and both lists empty, so a new condition gets the unfiltered
     * default name and writes empty list elements.
     */
    public GleeoRecordingCondition() {
        projectFilterEnabled = false;
        taskFilterEnabled = false;
        projectFilterList = "";
        taskFilterList = "";
    }

    /**
     * Builds the name from the stored fields. The editor calls buildDefaultName with live widget
     * values instead, so the shown name can change before readView stores those values.
     */
    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, projectFilterEnabled, projectFilterList, taskFilterEnabled, taskFilterList);
    }

    /**
     * Returns the plain default string when neither filter is on. Otherwise it fills the filtered
     * format string with a project part and a task part, and each part is empty when its filter is
     * off. Example: with the project filter on and list "A, B", and the task filter off,
     * projectPrefix is " <projects prefix> A, B" and taskPrefix is "", so only the project part
     * appears. The task part, when present, also carries a trailing space.
     */
    @NotNull
    private String buildDefaultName(@NotNull Context context, boolean projectFilterEnabled, String projectFilterList, boolean taskFilterEnabled, String taskFilterList) {
        String name;

        if (!projectFilterEnabled && !taskFilterEnabled) {
            name = context.getResources().getString(R.string.condition_gleeo_recording_default_name);
        } else {
            String projectPrefix = "";
            if (projectFilterEnabled) {
                projectPrefix = " " + context.getResources().getString(R.string.projects_prefix_default_name) + " " + projectFilterList;
            }

            String taskPrefix = "";
            if (taskFilterEnabled) {
                taskPrefix = " " + context.getResources().getString(R.string.tasks_prefix_default_name) + " " + taskFilterList + " ";
            }

            name = context.getResources().getString(R.string.condition_gleeo_recording_filtered_default_name, projectPrefix, taskPrefix);
        }
        return name;
    }

    public boolean isProjectFilterEnabled() {
        return projectFilterEnabled;
    }

    public void setProjectFilterEnabled(boolean projectFilterEnabled) {
        this.projectFilterEnabled = projectFilterEnabled;
    }

    @NotNull
    public String getProjectFilterList() {
        return projectFilterList;
    }

    public void setProjectFilterList(@NotNull String projectFilterList) {
        this.projectFilterList = projectFilterList;
    }

    public boolean isTaskFilterEnabled() {
        return taskFilterEnabled;
    }

    public void setTaskFilterEnabled(boolean taskFilterEnabled) {
        this.taskFilterEnabled = taskFilterEnabled;
    }

    @NotNull
    public String getTaskFilterList() {
        return taskFilterList;
    }

    public void setTaskFilterList(@NotNull String taskFilterList) {
        this.taskFilterList = taskFilterList;
    }

    /**
     * Ends the condition through flow.onConditionEnd on every path. The missing-version path makes
     * that call before returning. The other path makes it later, from onComplete of the background
     * task.
     */
    @Override
    public void execute(@NotNull final Flow flow, final FlowExecutionContext flowExecutionContext, @NotNull final Connection connection, @NotNull final Node node, @NotNull final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManagerService();

        // The version check runs before any background work, using the same value 23 that initView
        // passes to showUpgradeDialog. When the check fails, a flow notification is shown and the
        // condition ends with result false and a UtilityException.
        if (!DialogUtils.isInstalledVersionAtLeast(service, 23)) {
            service.showFlowNotification(service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message), flow,
                    -2);

            flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, false, new UtilityException("Gleeo Time Tracker missing or too old"),
                    executionContext);
        } else {
            // The fetch happens in compute, and onComplete reads its value back through
            // getResult(). All evaluation and the final onConditionEnd call happen in onComplete.
            new BackgroundTask() {

                @Override
                public Object compute() {
                    return getStateMap();
                }

                public HashMap getStateMap() {
                    return TimeRecorderSync.fetchRecordingProperties(service);
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void onComplete() {
                    try {
                        // requireNonNullValue turns a missing result into an exception, and the
                        // catch below turns that exception into a false result carrying the error.
                        HashMap stateMap = (HashMap) Preconditions.requireNonNullValue(getResult());
                        TimeRecorderSync.copyRecordingProperties(stateMap, executionContext);

                        // Formatting runs after copyRecordingProperties, so placeholders in the
                        // lists resolve against a context that already holds the fetched
                        // properties. These locals shadow the list fields, which is why the fields
                        // are read through GleeoRecordingCondition.this. The enabled flags are not
                        // shadowed and are read straight from the fields.
                        String projectFilterList = PlaceholderFormatter.format(executionContext, GleeoRecordingCondition.this.projectFilterList);
                        String taskFilterList = PlaceholderFormatter.format(executionContext, GleeoRecordingCondition.this.taskFilterList);

                        // Receives the resolved lists rather than the stored raw text, together
                        // with the fetched map and both enabled flags.
                        boolean result = TimeRecorderSync.matchesRecordingFilter(
                                flow,
                                GleeoRecordingCondition.this,
                                stateMap,
                                projectFilterEnabled,
                                projectFilterList,
                                taskFilterEnabled,
                                taskFilterList);

                        flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, GleeoRecordingCondition.this, result, null,
                                executionContext);
                    } catch (Throwable t) {
                        // The isLoggable guard skips building the description string when SEVERE
                        // logging is off. Either way the condition still ends with false and the
                        // caught Throwable, which includes the null-result case above.
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormat.describeItem(flow, GleeoRecordingCondition.this) + " Could not check recording state", t);
                        }
                        flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, GleeoRecordingCondition.this, false, t, executionContext);
                    }
                }
            }.start();
        }
    }

    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
        // Element names must stay in sync with the names matched in readXml.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        // Each value is written as text inside its own element. Booleans are written via
        // String.valueOf as "true" or "false", so Boolean.parseBoolean in readXml reads them back
        // unchanged.
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "projectFilterEnabled").text(String.valueOf(projectFilterEnabled)).endTag("", "projectFilterEnabled");
        serializer.startTag("", "projectFilterList").text(projectFilterList).endTag("", "projectFilterList");
        serializer.startTag("", "taskFilterEnabled").text(String.valueOf(taskFilterEnabled)).endTag("", "taskFilterEnabled");
        serializer.startTag("", "taskFilterList").text(taskFilterList).endTag("", "taskFilterList");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException,
            XmlPullParserException {
        // Reads events until the end tag of the enclosing condition element. attributeName
        // remembers the most recent start tag, so the TEXT event that follows is routed to the
        // field of that name. Element order does not matter, and unknown element names are
        // skipped.
        String attributeName = null;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    attributeName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    // An element with no text produces no TEXT event, so its field keeps the value
                    // it had before reading, for example the empty list set by the constructor.
                    final String text = parser.getText();
                    if (attributeName != null) {
                        if ("useDefaultName".equals(attributeName)) {
                            // Boolean.parseBoolean yields false for any text other than a
                            // case-insensitive "true".
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(attributeName)) {
                            name = text;
                        } else if ("projectFilterEnabled".equals(attributeName)) {
                            projectFilterEnabled = Boolean.parseBoolean(text);
                        } else if ("projectFilterList".equals(attributeName)) {
                            projectFilterList = text;
                        } else if ("taskFilterEnabled".equals(attributeName)) {
                            taskFilterEnabled = Boolean.parseBoolean(text);
                        } else if ("taskFilterList".equals(attributeName)) {
                            taskFilterList = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning here leaves the parser positioned on the condition end tag for the
                    // caller.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name on every other end tag stops whitespace between elements
                    // from being assigned to the field that was read last.
                    attributeName = null;
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Builds the editor, fills it from oldCondition when that is the same type, and wires every
     * control so the condition name follows the widgets. Nothing is written to this object's
     * fields here; readView does that.
     */
    @Override
    public void initView(@NotNull final ConditionActivity activity, @NotNull ViewGroup parent, Condition oldCondition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates into parent, so every view below is looked up through parent.
        layoutInflater.inflate(R.layout.condition_gleeo_recording, parent);

        final Button projectFilterButton = (Button) parent.findViewById(R.id.project_filter_button);
        final Button taskFilterButton = (Button) parent.findViewById(R.id.task_filter_button);

        final CheckBox projectFilterCheckBox = (CheckBox) parent.findViewById(R.id.project_filter_check_box);
        final EditText projectFilterEditText = (EditText) parent.findViewById(R.id.project_filter_edit_text);
        final CheckBox taskFilterCheckBox = (CheckBox) parent.findViewById(R.id.task_filter_check_box);
        final EditText taskFilterEditText = (EditText) parent.findViewById(R.id.task_filter_edit_text);

        // Copies the filter values from a previous condition of this type. Otherwise both boxes
        // start unchecked and the text fields keep whatever the layout provides.
        if (oldCondition instanceof GleeoRecordingCondition) {
            GleeoRecordingCondition recordingCondition = (GleeoRecordingCondition) oldCondition;
            projectFilterCheckBox.setChecked(recordingCondition.isProjectFilterEnabled());
            projectFilterEditText.setText(String.valueOf(recordingCondition.getProjectFilterList()));
            taskFilterCheckBox.setChecked(recordingCondition.isTaskFilterEnabled());
            taskFilterEditText.setText(String.valueOf(recordingCondition.getTaskFilterList()));
        } else {
            projectFilterCheckBox.setChecked(false);
            taskFilterCheckBox.setChecked(false);
        }

        // The listeners are attached only after the setChecked calls above, so they do not fire
        // for them. These lines set the initial enabled state that the listeners keep in step
        // afterwards.
        projectFilterEditText.setEnabled(projectFilterCheckBox.isChecked());
        projectFilterButton.setEnabled(projectFilterCheckBox.isChecked());
        taskFilterEditText.setEnabled(taskFilterCheckBox.isChecked());
        taskFilterButton.setEnabled(taskFilterCheckBox.isChecked());

        projectFilterButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Case-insensitive set. Provider names are added first, and TreeSet.add keeps the
                // existing element, so provider "Work" and typed "work" show as one entry spelled
                // "Work".
                TreeSet<String> projectNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

                // managedQuery is deprecated, which explains the suppression on onClick. A null
                // cursor leaves only the typed names in the list.
                Cursor cursor = activity.managedQuery(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/project"), null, null, null, null);
                if (cursor != null) {
                    final int titleIndex = cursor.getColumnIndex("title");
                    while (cursor.moveToNext()) {
                        projectNames.add(cursor.getString(titleIndex));
                    }
                }

                // Each parsed entry is trimmed and blank entries are dropped. Every remaining
                // entry goes into both the choice list and the preselected set, so a name the
                // provider no longer reports stays selectable and checked.
                String text = projectFilterEditText.getText().toString().trim();
                ArrayList<String> filterList = CsvUtils.parseEscapedLine(text);
                TreeSet<String> enabledNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                for (String value : filterList) {
                    value = value.trim();
                    if (!"".equals(value)) {
                        projectNames.add(value);
                        enabledNames.add(value);
                    }
                }

                // values comes out in case-insensitive sorted order, and checked is parallel to
                // it. Because enabledNames uses the same comparator, preselection matches
                // regardless of case.
                final String[] values = projectNames.toArray(new String[projectNames.size()]);
                final boolean[] checked = new boolean[values.length];
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = enabledNames.contains(values[i]);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(activity.getResources().getString(R.string.select_project_title))
                        .setMultiChoiceItems(values, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Updates the same array the dialog was built with, so the OK
                                // handler reads the user's final choices.
                                checked[which] = isChecked;
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancelling leaves the text field unchanged.
                            public void onClick(DialogInterface dialog, int id) {
                                //Do nothing
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // Rebuilds the list from the checked entries in sorted order and
                            // writes it back escaped. Setting the text fires the text watcher,
                            // which refreshes the condition name.
                            public void onClick(DialogInterface dialog, int id) {
                                ArrayList<String> selectedNames = new ArrayList<String>();
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i]) {
                                        selectedNames.add(values[i]);
                                    }
                                }
                                projectFilterEditText.setText(CsvUtils.joinEscaped(selectedNames));
                            }
                        });

                builder.create().show();
            }
        });
        // Works the same way as the project button, but against the provider's task list, the task
        // text field and the task dialog title.
        taskFilterButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                TreeSet<String> taskNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

                Cursor cursor = activity.managedQuery(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/task"), null, null, null, null);
                if (cursor != null) {
                    final int titleIndex = cursor.getColumnIndex("title");
                    while (cursor.moveToNext()) {
                        taskNames.add(cursor.getString(titleIndex));
                    }
                }

                String text = taskFilterEditText.getText().toString().trim();
                ArrayList<String> filterList = CsvUtils.parseEscapedLine(text);
                TreeSet<String> enabledNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                for (String value : filterList) {
                    value = value.trim();
                    if (!"".equals(value)) {
                        taskNames.add(value);
                        enabledNames.add(value);
                    }
                }

                final String[] values = taskNames.toArray(new String[taskNames.size()]);
                final boolean[] checked = new boolean[values.length];
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = enabledNames.contains(values[i]);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(activity.getResources().getString(R.string.select_task_title))
                        .setMultiChoiceItems(values, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Do nothing
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ArrayList<String> selectedNames = new ArrayList<String>();
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i]) {
                                        selectedNames.add(values[i]);
                                    }
                                }
                                taskFilterEditText.setText(CsvUtils.joinEscaped(selectedNames));
                            }
                        });

                builder.create().show();
            }
        });

        // One watcher serves both text fields. Like the checkbox listeners, it rebuilds the name
        // from the current widget state, because this object's fields are set only in readView.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setConditionName(buildDefaultName(activity, projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                        taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        };

        // Registered after the setText calls above, so loading oldCondition does not trigger it.
        projectFilterEditText.addTextChangedListener(textWatcher);
        taskFilterEditText.addTextChangedListener(textWatcher);

        projectFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enables or disables the text field and its picker button together with the box,
                // then refreshes the name with the new checkbox state.
                projectFilterEditText.setEnabled(projectFilterCheckBox.isChecked());
                projectFilterButton.setEnabled(projectFilterCheckBox.isChecked());
                activity.setConditionName(buildDefaultName(activity, projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                        taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });
        taskFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the project listener for the task box, field and button.
                taskFilterEditText.setEnabled(taskFilterCheckBox.isChecked());
                taskFilterButton.setEnabled(taskFilterCheckBox.isChecked());
                activity.setConditionName(buildDefaultName(activity, projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                        taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });

        // Sets the name once for the loaded state, because the earlier setText and setChecked
        // calls ran before the watcher and listeners were attached.
        activity.setConditionName(buildDefaultName(activity, projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(),
                taskFilterEditText.getText().toString()));

        // Passes the same value 23 that execute gives to isInstalledVersionAtLeast.
        DialogUtils.showUpgradeDialog(activity, R.string.gleeo_time_tracker_installation_missing_action, R.string.gleeo_time_tracker_installation_too_old_action, 23);
    }

    /**
     * Stores the widget state as entered. The list text is not trimmed or parsed here, so escaping
     * and placeholders are kept for execute to resolve.
     */
    @Override
    public void readView(@NotNull ViewGroup parent) {
        setProjectFilterEnabled(((CheckBox) parent.findViewById(R.id.project_filter_check_box)).isChecked());
        setProjectFilterList(((EditText) parent.findViewById(R.id.project_filter_edit_text)).getText().toString());
        setTaskFilterEnabled(((CheckBox) parent.findViewById(R.id.task_filter_check_box)).isChecked());
        setTaskFilterList(((EditText) parent.findViewById(R.id.task_filter_edit_text)).getText().toString());
    }

    /**
     * Adds four names to the set returned by super.getNames() and returns that same set object.
     * Duplicates collapse as the Set implementation defines.
     */
    @Override
    public Set getNames() {
        Set names = super.getNames();
        names.add("recording");
        names.add("recording_project_title");
        names.add("recording_task_name");
        names.add("recording_start");
        return names;
    }
}
