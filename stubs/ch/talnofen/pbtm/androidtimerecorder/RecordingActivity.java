/*
 * Stands in for the time-recorder app's activity that takes START_RECORDING (extras project.name,
 * task.name) and STOP_RECORDING (extras project.name and task.name as filters, each left out for
 * all), type application/x-androidtimerecorder, on the store of TimeRecorderProvider; it shows
 * nothing and finishes.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RecordingActivity extends Activity {

    public static final String START_RECORDING = "ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING";
    public static final String STOP_RECORDING = "ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING";
    public static final String TYPE = "application/x-androidtimerecorder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (START_RECORDING.equals(intent.getAction())) {
            TimeRecorderProvider.current.start(this, intent.getStringExtra("project.name"), intent.getStringExtra("task.name"));
        } else if (STOP_RECORDING.equals(intent.getAction())) {
            TimeRecorderProvider.current.stop(this, intent.getStringExtra("project.name"), intent.getStringExtra("task.name"));
        }
        finish();
    }
}
