/*
 * Stands in for the time-recorder app (package ch.talnofen.pbtm.androidtimerecorder), a separate
 * app that is not rebuilt here: its content provider, serving the tables "project" (_id, title),
 * "task" (_id, title, project_id), "record" (_id, task_id, start, end; end is null while it runs)
 * and "property" (key, value) from a small in-memory store, and its recording, which starts and
 * stops records, rewrites the recording properties and broadcasts the start and stop events.
 * RecordingActivity takes the START_RECORDING and STOP_RECORDING intents.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class TimeRecorderProvider extends ContentProvider {

    public static final String AUTHORITY = "ch.talnofen.pbtm.androidtimerecorder.TimeRecorder";
    public static final String EVENT = "ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT";
    private static final List<String> TABLES = Arrays.asList("project", "task", "record", "property");

    /** The store of the provider that runs, which the recording activity works on. */
    static TimeRecorderProvider current;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (current != null) {
            current.db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE project (_id INTEGER PRIMARY KEY, title TEXT)");
        db.execSQL("CREATE TABLE task (_id INTEGER PRIMARY KEY, title TEXT, project_id INTEGER)");
        db.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY, task_id INTEGER, start INTEGER, \"end\" INTEGER)");
        db.execSQL("CREATE TABLE property (key TEXT, value TEXT)");
        writeProperties();
        current = this;
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown table " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private long idOf(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** Starts a record of the task of the project, both made when new, unless it runs already. */
    void start(Context context, String project, String task) {
        long projectId = idOf("SELECT _id FROM project WHERE title=?", project);
        if (projectId < 0) {
            ContentValues values = new ContentValues();
            values.put("title", project);
            projectId = db.insert("project", null, values);
        }
        long taskId = idOf("SELECT _id FROM task WHERE title=? AND project_id=?", task, String.valueOf(projectId));
        if (taskId < 0) {
            ContentValues values = new ContentValues();
            values.put("title", task);
            values.put("project_id", projectId);
            taskId = db.insert("task", null, values);
        }
        if (idOf("SELECT _id FROM record WHERE task_id=? AND \"end\" IS NULL", String.valueOf(taskId)) >= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("start", now);
        db.insert("record", null, values);
        writeProperties();
        broadcast(context, "start", project, task, now);
    }

    /**
     * Stops the running records whose project and task match the filters: comma-separated names
     * with the wildcards * and ?; a null filter takes all.
     */
    void stop(Context context, String projectFilter, String taskFilter) {
        Cursor cursor = db.rawQuery("SELECT r._id, p.title, t.title, r.start FROM record r JOIN task t ON r.task_id=t._id"
                + " JOIN project p ON t.project_id=p._id WHERE r.\"end\" IS NULL ORDER BY r._id", null);
        try {
            while (cursor.moveToNext()) {
                if (matches(projectFilter, cursor.getString(1)) && matches(taskFilter, cursor.getString(2))) {
                    ContentValues values = new ContentValues();
                    values.put("end", System.currentTimeMillis());
                    db.update("record", values, "_id=?", new String[]{cursor.getString(0)});
                    writeProperties();
                    broadcast(context, "stop", cursor.getString(1), cursor.getString(2), cursor.getLong(3));
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static boolean matches(String filter, String name) {
        if (filter == null) {
            return true;
        }
        for (String part : filter.split(",")) {
            String regex = Pattern.quote(part.trim()).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
            if (name.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /** recording, and for each running record (the first unnumbered, then .1, .2, ...) its project, task and start. */
    private void writeProperties() {
        db.delete("property", null, null);
        Cursor cursor = db.rawQuery("SELECT p.title, t.title, r.start FROM record r JOIN task t ON r.task_id=t._id"
                + " JOIN project p ON t.project_id=p._id WHERE r.\"end\" IS NULL ORDER BY r._id", null);
        try {
            put("recording", String.valueOf(cursor.getCount() > 0));
            while (cursor.moveToNext()) {
                String suffix = cursor.getPosition() == 0 ? "" : "." + cursor.getPosition();
                put("recordingProjectTitle" + suffix, cursor.getString(0));
                put("recordingTaskName" + suffix, cursor.getString(1));
                put("recordingStart" + suffix, cursor.getString(2));
            }
        } finally {
            cursor.close();
        }
    }

    private void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insert("property", null, values);
    }

    private static void broadcast(Context context, String type, String project, String task, long start) {
        context.sendBroadcast(new Intent(EVENT).putExtra("event.type", type).putExtra("project.name", project)
                .putExtra("task.name", task).putExtra("start", start));
    }
}
