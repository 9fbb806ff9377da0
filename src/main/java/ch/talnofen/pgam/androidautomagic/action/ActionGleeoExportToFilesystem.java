/*
 * Exports time records from another app's content provider to a CSV file. execute resolves
 * placeholders in the path and project filter and fixes the date range with computeRange. A
 * BackgroundTask then runs export, and its onComplete sets the three variables, may open a mail
 * chooser and ends the action. export first loads projects and tasks into maps, then streams the
 * matching records. showSummary and readFromView move the settings to and from the editor panel,
 * using enum ordinals as spinner positions, while writeXml and readXml store them as tags.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.DialogUtils;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.UtilityException;
import ch.talnofen.pgam.androidautomagic.util.WildcardConverter;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Exports the time recorder's records of a date range, of all projects or of the chosen ones, to
 * a CSV file; sets export_start_time, export_end_time and export_path and can hand the file to a
 * mail app.
 */
public class ActionGleeoExportToFilesystem extends BaseAction {

    @NonNls
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(ActionGleeoExportToFilesystem.class.getName());

    /**
     * Base URI of the provider; query appends a table name such as project, task or record.
     */
    @NonNls
    private static final String PROVIDER = "content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/";

    /**
     * When true, the project filter is ignored and export gets a null filter list.
     */
    private boolean allProjects = true;

    /**
     * Escaped CSV list of project names or wildcards, as the project picker writes it; may hold
     * placeholders.
     */
    @NotNull
    private String projectFilter = "";

    @NotNull
    private DateRange timeRange = DateRange.ALL;

    /**
     * Column separator handed to the CsvWriter.
     */
    @NotNull
    private Separator separator = Separator.COMMA;

    /**
     * Default path under external storage, computed per instance. Its braces hold a placeholder
     * that is resolved at each run.
     */
    @NotNull
    private String path = new File(Environment.getExternalStorageDirectory(), "GTT-export-{triggertime,dateformat,yyyyMMdd_HHmmss}.csv").getAbsolutePath();

    private boolean attachToMail = false;

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        // Depends only on the time range and the path, the two values the editor watches to
        // refresh the default name.
        return buildName(context, timeRange, path);
    }

    @NotNull
    String buildName(@NotNull Context context, @NotNull DateRange timeRange, String path) {
        // The range appears as its translated key, such as TimeRange.LAST_MONTH, and the path as
        // written, placeholders included.
        return context.getResources().getString(R.string.action_gleeo_export_to_filesystem_default_name,
                LocalizedText.translate("TimeRange." + timeRange.name()), path);
    }

    public void setAllProjects(boolean allProjects) {
        this.allProjects = allProjects;
    }

    public void setTimeRange(@NotNull DateRange timeRange) {
        this.timeRange = timeRange;
    }

    public void setPath(@NotNull String path) {
        this.path = path;
    }

    public void setAttachToMail(boolean attachToMail) {
        this.attachToMail = attachToMail;
    }

    /**
     * Start (inclusive) and end (exclusive) in epoch millis of the range around now; ALL reaches
     * from 0 to now. Weeks start on the locale's first day of the week.
     */
    @NotNull
    static long[] computeRange(@NotNull DateRange range, long now) {
        // Uses the default time zone and locale. start is first cut to midnight of now's day, then
        // moved to the first day of the unit.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int field;
        switch (range) {
            case TODAY:
            case YESTERDAY:
                field = Calendar.DAY_OF_MONTH;
                break;
            case THIS_WEEK:
            case LAST_WEEK:
                // Moves to the locale's first weekday within the calendar week. If that lands
                // after now, going back one week keeps now inside the week.
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                if (start.getTimeInMillis() > now) {
                    start.add(Calendar.WEEK_OF_YEAR, -1);
                }
                field = Calendar.WEEK_OF_YEAR;
                break;
            case THIS_MONTH:
            case LAST_MONTH:
                start.set(Calendar.DAY_OF_MONTH, 1);
                field = Calendar.MONTH;
                break;
            case THIS_YEAR:
            case LAST_YEAR:
                start.set(Calendar.DAY_OF_YEAR, 1);
                field = Calendar.YEAR;
                break;
            // ALL, and any constant not listed, covers 0 up to now. Because the end is exclusive,
            // a record starting exactly at now is left out.
            default:
                return new long[]{0, now};
        }
        // YESTERDAY and the LAST_ ranges step back one unit. Example: now is 15 March 10:30;
        // LAST_MONTH sets start to 1 March, steps back to 1 February and ends on 1 March.
        // YESTERDAY gives 14 March to 15 March, both at 00:00.
        if (range == DateRange.YESTERDAY || range == DateRange.LAST_WEEK || range == DateRange.LAST_MONTH || range == DateRange.LAST_YEAR) {
            start.add(field, -1);
        }
        // Cloned, so adding to end leaves start unchanged. The THIS_ ranges therefore end in the
        // future; THIS_YEAR, for example, ends on the next 1 January.
        Calendar end = (Calendar) start.clone();
        end.add(field, 1);
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
    }

    /**
     * Writes a header and one line per record that starts within [from, to): project, task,
     * start, end and duration in minutes; a running record has an empty end and duration.
     * Returns the number of records written.
     */
    static int export(@NotNull ContentResolver resolver, @NotNull File file, @NotNull Separator separator,
                      @Nullable List<String> projectFilters, long from, long to) throws IOException {
        // Maps each project _id to its title, both read as strings.
        HashMap<String, String> projectTitles = new HashMap<String, String>();
        Cursor projectCursor = query(resolver, "project", null, null);
        try {
            while (projectCursor.moveToNext()) {
                projectTitles.put(projectCursor.getString(projectCursor.getColumnIndex("_id")),
                        projectCursor.getString(projectCursor.getColumnIndex("title")));
            }
        } finally {
            // Closed in finally, so a failed read still frees the cursor.
            projectCursor.close();
        }

        // task id -> {project title, task title}
        HashMap<String, String[]> tasks = new HashMap<String, String[]>();
        Cursor taskCursor = query(resolver, "task", null, null);
        try {
            while (taskCursor.moveToNext()) {
                // String.valueOf turns a missing project title or task title into the text "null".
                tasks.put(taskCursor.getString(taskCursor.getColumnIndex("_id")), new String[]{
                        String.valueOf(projectTitles.get(taskCursor.getString(taskCursor.getColumnIndex("project_id")))),
                        String.valueOf(taskCursor.getString(taskCursor.getColumnIndex("title")))});
            }
        } finally {
            taskCursor.close();
        }

        // The selection arguments are decimal millis, so the provider returns records with from <=
        // start < to.
        Cursor recordCursor = query(resolver, "record", "start>=? AND start<?", new String[]{String.valueOf(from), String.valueOf(to)});
        // The record cursor is already open but not yet covered by the finally below, so this
        // branch closes it before throwing.
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            recordCursor.close();
            throw new IOException("Could not create directory " + parent);
        }
        // FileOutputStream replaces any existing file, and the text is written as UTF-8.
        CsvWriter csvWriter = new CsvWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        csvWriter.setSeparator(separator.getValue());
        // Locale.US keeps the fixed pattern's digits and fields independent of the device
        // language; times use the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        int count = 0;
        try {
            // The header is written even when no record matches, and count never includes it.
            csvWriter.writeField("Project").writeField("Task").writeField("Start").writeField("End").writeField("Duration").endRecord();

            // Column indexes are looked up once, not per row.
            int taskIdIndex = recordCursor.getColumnIndex("task_id");
            int startIndex = recordCursor.getColumnIndex("start");
            int endIndex = recordCursor.getColumnIndex("end");
            while (recordCursor.moveToNext()) {
                String[] task = tasks.get(recordCursor.getString(taskIdIndex));
                // A record whose task is unknown gets empty project and task fields. With filters
                // set, such a record is kept only if some filter matches the empty title.
                String projectTitle = task != null ? task[0] : "";
                if (projectFilters != null && !matchesAny(projectTitle, projectFilters)) {
                    continue;
                }
                // start is read as long millis, the same unit as the selection bounds.
                long start = recordCursor.getLong(startIndex);
                boolean running = recordCursor.isNull(endIndex);
                // A null end marks a running record; the 0 is never written.
                long end = running ? 0 : recordCursor.getLong(endIndex);

                csvWriter.writeField(projectTitle)
                        .writeField(task != null ? task[1] : "")
                        .writeField(dateFormat.format(new Date(start)))
                        .writeField(running ? "" : dateFormat.format(new Date(end)))
                        .writeField(running ? "" : String.valueOf((end - start) / 60000))
                        .endRecord();
                count++;
            }
        } finally {
            // Closing the writer flushes the file, and the cursor is closed even if writing
            // failed.
            csvWriter.close();
            recordCursor.close();
        }
        return count;
    }

    @NotNull
    private static Cursor query(@NotNull ContentResolver resolver, @NonNls String table, @Nullable String selection, @Nullable String[] selectionArgs) {
        // A null projection and sort order return all columns in the provider's default order.
        Cursor cursor = resolver.query(Uri.parse(PROVIDER + table), null, selection, selectionArgs, null);
        // A null cursor, as ContentResolver returns for an unknown provider, becomes an unchecked
        // UtilityException before any row is read.
        if (cursor == null) {
            throw new UtilityException("Gleeo Time Tracker data not available");
        }
        return cursor;
    }

    private static boolean matchesAny(@NotNull String projectTitle, @NotNull List<String> projectFilters) {
        for (String projectFilter : projectFilters) {
            // Each filter is trimmed and turned into a regex, and String.matches needs the whole
            // title to match, not just a part. The first match wins, and an empty filter list
            // matches nothing.
            if (projectTitle.matches(WildcardConverter.toRegex(projectFilter.trim()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void execute(@NotNull final Flow flow, final FlowExecutionContext flowExecutionContext, @NotNull final Connection connection, @NotNull final Node node,
                        @NotNull final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManagerService();
        // The installed time recorder must report at least 23, the same value showUpgradeDialog
        // gets in the editor. Otherwise the user gets a notification and the action ends with an
        // error, without exporting.
        if (!DialogUtils.isInstalledVersionAtLeast(service, 23)) {
            service.showFlowNotification(
                    service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow, -2);
            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this, new UtilityException("Gleeo Time Tracker missing or too old"), executionContext);
            // Returning here means no BackgroundTask starts and no variable is set.
            return;
        }

        // Placeholders are resolved now, so {triggertime} names the file after this run.
        final File file = new File(PlaceholderFormatter.format(executionContext, path));
        //noinspection unchecked
        final List<String> projectFilters = allProjects ? null : (List<String>) CsvUtils.parseEscapedLine(PlaceholderFormatter.format(executionContext, projectFilter));
        // Computed once here, so the exported range and the two variables set later always agree.
        final long[] range = computeRange(timeRange, System.currentTimeMillis());

        // The action ends in onComplete, not when execute returns; execute returns right after
        // start.
        new BackgroundTask() {
            @Override
            public Object compute() throws IOException {
                // Only this call does file and provider work, and its record count becomes the
                // task's result.
                return export(service.getContentResolver(), file, separator, projectFilters, range[0], range[1]);
            }

            @Override
            protected void onComplete() {
                try {
                    // Any throwable in this block, getResult included, ends the action with that
                    // throwable as its error.
                    Object count = getResult();
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormat.describeItem(flow, ActionGleeoExportToFilesystem.this) + " Exported " + count + " records to " + file);
                    }
                    // Set only after export has returned: start and end as millis, and the
                    // absolute path.
                    executionContext.getVariables().set("export_start_time", range[0]);
                    executionContext.getVariables().set("export_end_time", range[1]);
                    executionContext.getVariables().set("export_path", file.getAbsolutePath());

                    // attachToMail is read when the task completes, not when execute ran.
                    if (attachToMail) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/csv");
                        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        Intent chooser = Intent.createChooser(intent, service.getString(R.string.send_title));
                        // started from the service, outside any task
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(chooser);
                    }
                    // The mail chooser is only started, not awaited, before the action ends
                    // without error.
                    flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, ActionGleeoExportToFilesystem.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormat.describeItem(flow, ActionGleeoExportToFilesystem.this) + " Could not export to " + file, e);
                    }
                    flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, ActionGleeoExportToFilesystem.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
        // Tag names must match readXml. The filter goes under projectFilterList and enums are
        // stored by constant name, so renaming a constant makes stored actions fail to load.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "allProjects").text(String.valueOf(allProjects)).endTag("", "allProjects");
        serializer.startTag("", "projectFilterList").text(projectFilter).endTag("", "projectFilterList");
        serializer.startTag("", "timeRange").text(timeRange.name()).endTag("", "timeRange");
        serializer.startTag("", "separator").text(separator.name()).endTag("", "separator");
        serializer.startTag("", "path").text(path).endTag("", "path");
        serializer.startTag("", "attachToMail").text(String.valueOf(attachToMail)).endTag("", "attachToMail");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Reads until the closing action tag; fields whose tags are missing keep their current
        // values.
        String currentTagName = null;
        int eventType;
        // Events are handled flat: only the latest start tag decides which field a text sets.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Reset on each end tag, so whitespace between elements is never taken as a
                    // value. An empty element yields no text and leaves its field unchanged.
                    currentTagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("allProjects".equals(currentTagName)) {
                            allProjects = Boolean.parseBoolean(text);
                        } else if ("projectFilterList".equals(currentTagName)) {
                            // Stored as written, still escaped and with placeholders; execute
                            // parses it at each run.
                            projectFilter = text;
                        } else if ("timeRange".equals(currentTagName)) {
                            // An unknown name makes valueOf throw IllegalArgumentException.
                            timeRange = DateRange.valueOf(text);
                        } else if ("separator".equals(currentTagName)) {
                            // As with timeRange, an unknown name throws.
                            separator = Separator.valueOf(text);
                        } else if ("path".equals(currentTagName)) {
                            path = text;
                        } else if ("attachToMail".equals(currentTagName)) {
                            attachToMail = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull ViewGroup panel, @Nullable Action action) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into panel, so the lookups below search panel.
        inflater.inflate(R.layout.action_gleeo_export_to_filesystem, panel);

        final CheckBox allProjectsCheckBox = (CheckBox) panel.findViewById(R.id.export_all_projects_check_box);
        final EditText projectFilterEditText = (EditText) panel.findViewById(R.id.project_filter_edit_text);
        final Button projectSelectionButton = (Button) panel.findViewById(R.id.project_selection_button);
        final Spinner timeRangeSpinner = (Spinner) panel.findViewById(R.id.time_range_spinner);
        Spinner separatorSpinner = (Spinner) panel.findViewById(R.id.separator_spinner);
        final EditText filePathEditText = (EditText) panel.findViewById(R.id.file_path_edit_text);
        CheckBox attachToMailCheckBox = (CheckBox) panel.findViewById(R.id.attach_to_mail_check_box);

        // Spinner positions are enum ordinals, as readFromView reads them.
        List<String> timeRangeNames = new ArrayList<String>();
        for (DateRange dateRange : DateRange.values()) {
            timeRangeNames.add(LocalizedText.translate("TimeRange." + dateRange.name()));
        }
        ArrayAdapter<String> timeRangeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, timeRangeNames);
        timeRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeRangeSpinner.setAdapter(timeRangeAdapter);

        List<String> separatorNames = new ArrayList<String>();
        for (Separator value : Separator.values()) {
            separatorNames.add(LocalizedText.translate("CSVColumnDelimiter." + value.name()));
        }
        ArrayAdapter<String> separatorAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, separatorNames);
        separatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        separatorSpinner.setAdapter(separatorAdapter);

        // A new action shows this instance's defaults.
        ActionGleeoExportToFilesystem source = action instanceof ActionGleeoExportToFilesystem ? (ActionGleeoExportToFilesystem) action : this;
        // The fields of source fill the widgets; this instance's own fields change only in
        // readFromView.
        allProjectsCheckBox.setChecked(source.allProjects);
        projectFilterEditText.setText(source.projectFilter);
        // Selecting by ordinal requires the adapter lists above to follow values() order.
        timeRangeSpinner.setSelection(source.timeRange.ordinal());
        separatorSpinner.setSelection(source.separator.ordinal());
        filePathEditText.setText(source.path);
        attachToMailCheckBox.setChecked(source.attachToMail);

        // The filter field and picker button are enabled only while all projects is unchecked,
        // both here and on each change.
        projectFilterEditText.setEnabled(!allProjectsCheckBox.isChecked());
        projectSelectionButton.setEnabled(!allProjectsCheckBox.isChecked());
        allProjectsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                projectFilterEditText.setEnabled(!isChecked);
                projectSelectionButton.setEnabled(!isChecked);
            }
        });
        projectSelectionButton.setOnClickListener(new ProjectSelectionClickListener(this, activity, projectFilterEditText));

        ScriptHighlighter.highlight(projectFilterEditText);
        ScriptHighlighter.highlight(filePathEditText);

        filePathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Uses the unsaved spinner and path values, so the default name follows edits
                // before readFromView runs.
                activity.setDefaultName(buildName(activity, DateRange.values()[timeRangeSpinner.getSelectedItemPosition()], filePathEditText.getText().toString()));
            }
        });
        timeRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                activity.setDefaultName(buildName(activity, DateRange.values()[position], filePathEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sets the default name once for the initial widget values.
        activity.setDefaultName(buildName(activity, DateRange.values()[timeRangeSpinner.getSelectedItemPosition()], filePathEditText.getText().toString()));

        // Uses the same minimum, 23, as execute.
        DialogUtils.showUpgradeDialog(activity, R.string.gleeo_time_tracker_installation_missing_action, R.string.gleeo_time_tracker_installation_too_old_action, 23);
    }

    @Override
    public void readFromView(@NotNull ViewGroup panel) {
        allProjects = ((CheckBox) panel.findViewById(R.id.export_all_projects_check_box)).isChecked();
        projectFilter = ((EditText) panel.findViewById(R.id.project_filter_edit_text)).getText().toString();
        // The position maps back through values(), so the spinner order must stay the enum order
        // built above.
        timeRange = DateRange.values()[((Spinner) panel.findViewById(R.id.time_range_spinner)).getSelectedItemPosition()];
        separator = Separator.values()[((Spinner) panel.findViewById(R.id.separator_spinner)).getSelectedItemPosition()];
        path = ((EditText) panel.findViewById(R.id.file_path_edit_text)).getText().toString();
        attachToMail = ((CheckBox) panel.findViewById(R.id.attach_to_mail_check_box)).isChecked();
    }

    @Override
    public Set getNames() {
        // Adds the three variables that execute sets to the names from the base class.
        final Set names = super.getNames();
        names.add("export_start_time");
        names.add("export_end_time");
        names.add("export_path");
        return names;
    }
}
