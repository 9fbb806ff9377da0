/*
 * Configures, stores and runs a flow action that records video from a chosen device camera into a
 * file. The settings (camera index, camcorder profile key, output path and an optional maximum
 * duration) are edited in a summary view, copied back by readFromView, and saved and loaded as XML
 * child tags. execute opens the camera, sets up a MediaRecorder from the chosen profile, takes a
 * wake lock and starts VideoRecorderActivity. The recorder, camera, camera id and wake lock are
 * kept in static fields shared by all instances, which allows only one recording at a time;
 * release tears them down. Every editor listener rebuilds the default name through buildName.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.TextWatcher;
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
import ch.talnofen.pgam.androidautomagic.FilePickerActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.VideoRecorderActivity;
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
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.CameraUtils;
import ch.talnofen.pgam.androidautomagic.util.Duration;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.ReflectionUtils;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action that starts a video recording to a file
 */
public class ActionStartRecordingVideo extends BaseAction {

    @NonNls
    private static final Logger logger = Logger.getLogger(ActionStartRecordingVideo.class.getName());

    /**
     * Shared by every instance: non-null means a recording is active, as isRecording reports.
     * execute sets it, and release or the failure path in execute clears it.
     */
    @Nullable
    private static MediaRecorder recorder;

    /**
     * Camera opened by execute for the current recording. It is handed to the recorder and
     * released together with it.
     */
    @Nullable
    private static Camera cameraInstance;

    /**
     * Index of the camera used by the most recent recording. release does not reset it.
     */
    private static int cameraId;

    /**
     * Wake lock taken in execute so the CPU keeps running while recording. release frees it.
     */
    @Nullable
    private static WakeLock wakeLock;

    @Nullable
    public static MediaRecorder getRecorder() {
        return recorder;
    }

    @Nullable
    public static Camera getCameraInstance() {
        return cameraInstance;
    }

    public static int getCameraId() {
        return cameraId;
    }

    /**
     * Camera index, which is also the position in the camera spinner. getCameraName labels 0 as
     * back-facing and 1 as front-facing.
     */
    private int camera = 0;

    /**
     * Key into the map from CameraUtils.getCamcorderProfiles, not a spinner position;
     * getProfileKey converts a position to this key.
     */
    private int qualityLevel = 0;

    /**
     * May contain placeholders, which PlaceholderFormatter expands each time the action executes.
     */
    @NotNull
    private String path = "";

    private boolean maxDurationEnabled = true;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes; readXml and the editor fields fall back to
     * the same value.
     */
    private long maxDuration = 30 * 60 * 1000;

    public static boolean isRecording() {
        return recorder != null;
    }

    /**
     * Tears down shared recording state in a set order: recorder stop then release, then camera
     * unlock and release, then wake lock. Each field is nulled afterwards, so a second call does
     * nothing.
     */
    public static void release() {
        if (recorder != null) {
            try {
                // stop throws IllegalStateException when the recorder is not in a recording state;
                // it is swallowed so release still runs.
                recorder.stop();
            } catch (IllegalStateException ignored) {
            }
            try {
                recorder.release();
            } catch (IllegalStateException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not release the player", e);
                }
            }
            recorder = null;
        }

        if (cameraInstance != null) {
            cameraInstance.unlock();
            cameraInstance.release();
            cameraInstance = null;
        }

        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not release wakelock", e);
                }
            }
            wakeLock = null;
        }
    }

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        // Builds the name from the saved fields; the editor calls buildName directly with unsaved
        // widget values instead.
        return buildName(context, camera, qualityLevel, path, maxDurationEnabled, maxDuration);
    }

    /**
     * Takes every value as a parameter so the same formatting serves both saved settings and live
     * editor state.
     */
    @NotNull
    final String buildName(@NotNull Context context, int camera, int qualityLevel, String path,
                           boolean maxDurationEnabled, long maxDuration) {
        String cameraName = getCameraName(context, camera);
        String qualityName = getQualityName(camera, qualityLevel);

        // With a maximum duration the formatted duration becomes a fourth format argument, e.g.
        // 1,800,000 ms passed through Duration.format.
        if (maxDurationEnabled) {
            return context.getResources().getString(R.string.action_start_recording_video_max_duration_default_name,
                    cameraName, qualityName, path, Duration.format(maxDuration));
        } else {
            return context.getResources().getString(R.string.action_start_recording_video_default_name,
                    cameraName, qualityName, path);
        }
    }

    /**
     * Gets the camera
     *
     * @return the camera
     */
    public int getCamera() {
        return camera;
    }

    /**
     * Sets the camera
     *
     * @param camera the camera to set
     */
    public void setCamera(int camera) {
        this.camera = camera;
    }

    /**
     * Gets the quality level (see {@link android.media.CamcorderProfile})
     *
     * @return the qualityLevel
     */
    public int getQualityLevel() {
        return qualityLevel;
    }

    /**
     * Sets the quality level (see {@link android.media.CamcorderProfile})
     *
     * @param qualityLevel the qualityLevel to set
     */
    public void setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
    }

    /**
     * Gets the recording file path
     *
     * @return the path
     */
    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Sets the recording file path
     *
     * @param path the path to set
     */
    public void setPath(@NotNull String path) {
        this.path = path;
    }

    /**
     * Gets whether the recording maximum duration is enabled
     *
     * @return the maxDurationEnabled
     */
    public boolean isMaxDurationEnabled() {
        return maxDurationEnabled;
    }

    /**
     * Sets whether the recording maximum duration is enabled
     *
     * @param maxDurationEnabled the maxDurationEnabled to set
     */
    public void setMaxDurationEnabled(boolean maxDurationEnabled) {
        this.maxDurationEnabled = maxDurationEnabled;
    }

    /**
     * Gets the recording maximum duration in milliseconds
     *
     * @return the maxDuration
     */
    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * Sets the recording maximum duration in milliseconds
     *
     * @param maxDuration the maxDuration to set
     */
    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext,
                        @NotNull Connection connection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
        ActionManagerService context = executionContext.getActionManagerService();

        // The recording state is static, so a second start while one is active ends this action
        // with an error and leaves the running recording untouched.
        if (isRecording()) {
            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this,
                    new AppException(context.getString(R.string.already_recording_audio)), executionContext);
            return;
        }

        try {
            // The stored path is expanded per execution, so placeholders can yield a different
            // file each run.
            String filePath = PlaceholderFormatter.format(executionContext, path);

            final Camera newCamera;
            if ((Build.VERSION.SDK_INT) > 8) {
                // Camera.open(int) is looked up by reflection, it is not available on older API levels
                try {
                    Method openMethod = ReflectionUtils.findMethod(Camera.class, "open", int.class);
                    newCamera = (Camera) openMethod.invoke(null, camera);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // The no-argument open uses the default camera, so the camera setting does not
                // select a camera here even though cameraId still records it.
                newCamera = Camera.open();
            }
            MediaRecorder mediaRecorder = new MediaRecorder();
            // The shared fields are set before configuration so that the catch block can find and
            // release whatever was created if a later step throws.
            recorder = mediaRecorder;
            cameraInstance = newCamera;
            cameraId = this.camera;

            // MediaRecorder needs this order: camera and sources before setProfile, and setProfile
            // before the output file and maximum duration.
            mediaRecorder.setCamera(newCamera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

            LinkedHashMap<Integer, CamcorderProfile> camcorderProfiles = CameraUtils.getCamcorderProfiles(this.camera);
            // qualityLevel is a profile key, so it looks up the map by key, not by position.
            CamcorderProfile camcorderProfile = camcorderProfiles.get(qualityLevel);

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "ActionStartRecordingVideo.execute profile = " + camcorderProfile);
            }

            mediaRecorder.setProfile(camcorderProfile);

            mediaRecorder.setOutputFile(filePath);
            // A maximum duration of 0 tells MediaRecorder not to limit the recording length.
            if (maxDurationEnabled) {
                mediaRecorder.setMaxDuration((int) maxDuration);
            } else {
                mediaRecorder.setMaxDuration(0);
            }

            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU awake with the screen allowed off;
            // ACQUIRE_CAUSES_WAKEUP also wakes the device when the lock is acquired.
            WakeLock newWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    ActionStartRecordingVideo.class.getSimpleName());
            newWakeLock.acquire();
            wakeLock = newWakeLock;

            // The recorder is configured but neither prepared nor started in this method. The
            // activity is launched with FLAG_ACTIVITY_NEW_TASK because it is started from the
            // service context.
            Intent videoAcitvity = new Intent(executionContext.getActionManagerService(), VideoRecorderActivity.class);
            videoAcitvity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            executionContext.getActionManagerService().startActivity(videoAcitvity);

            // A null error reports success to the flow, which then moves on past this node.
            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this, null, executionContext);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormat.describeItem(flow, this)
                        + " Could not start recording audio. The selected audio source might not be available on this device.", e);
            }

            // Cleanup for a start that failed part way: it releases whatever was created without
            // calling stop or unlock, and nulls each field so isRecording is false again.
            if (recorder != null) {
                try {
                    recorder.release();
                } catch (IllegalStateException illegalStateException) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not release the player", illegalStateException);
                    }
                }
                recorder = null;
            }

            if (cameraInstance != null) {
                cameraInstance.release();
                cameraInstance = null;
            }

            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (Exception e2) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormat.describeItem(flow, this) + " Could not release wakelock", e2);
                    }
                }
                wakeLock = null;
            }

            // The flow is always told the action ended, here with an error that wraps the cause.
            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this,
                    new AppException("Could not start recording audio", e), executionContext);
        }
    }

    @Override
    public void writeXml(@NotNull ActionManagerService context, @NotNull XmlSerializer serializer)
            throws IOException {
        // Each setting becomes one child tag holding its value as text; readXml matches tags by
        // name, so their order is not significant when loading.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "camera").text(String.valueOf(camera)).endTag("", "camera");
        serializer.startTag("", "qualityLevel").text(String.valueOf(qualityLevel)).endTag("", "qualityLevel");
        serializer.startTag("", "path").text(path).endTag("", "path");
        serializer.startTag("", "maxDurationEnabled").text(String.valueOf(maxDurationEnabled))
                .endTag("", "maxDurationEnabled");
        serializer.startTag("", "maxDuration").text(String.valueOf(maxDuration)).endTag("", "maxDuration");
    }

    @Override
    public void readXml(@NotNull ActionManagerService context, @NotNull XmlPullParser parser,
                        @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Reads child tags until the end of the document or the closing "action" tag. currentTag
        // is cleared at every end tag, so whitespace text between tags is never assigned to a
        // field.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT: {
                    return;
                }
                case XmlPullParser.START_TAG: {
                    currentTag = parser.getName();
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("camera".equals(currentTag)) {
                            // Malformed numbers fall back to 0. Unknown tags are ignored, and
                            // missing tags leave the field defaults in place.
                            camera = NumberInputs.parseIntOrDefault(text, 0);
                        } else if ("qualityLevel".equals(currentTag)) {
                            qualityLevel = NumberInputs.parseIntOrDefault(text, 0);
                        } else if ("path".equals(currentTag)) {
                            path = text;
                        } else if ("maxDurationEnabled".equals(currentTag)) {
                            maxDurationEnabled = Boolean.parseBoolean(text);
                        } else if ("maxDuration".equals(currentTag)) {
                            // A duration that cannot be parsed falls back to 30 minutes, matching
                            // the field default.
                            maxDuration = NumberInputs.parseDurationOrDefault(text, 30 * 60 * 1000);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull ViewGroup container,
                            Action actionToEdit) {
        // Inflates the editor layout into the container, fills it from actionToEdit or from
        // defaults, then wires listeners that keep the default name current.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_start_recording_video, container);

        final Spinner cameraSpinner = (Spinner) container.findViewById(R.id.camera_spinner);
        final Spinner qualityLevelSpinner = (Spinner) container.findViewById(R.id.quality_level_spinner);
        final CheckBox maxDurationEnabledCheckBox = (CheckBox) container.findViewById(R.id.max_duration_enabled_check_box);
        final EditText maxDurationEditText = (EditText) container.findViewById(R.id.max_duration_edit_text);
        final EditText filePathEditText = (EditText) container.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) container.findViewById(R.id.file_picker_button);

        // Camera labels are built by index, so spinner position i always means camera index i.
        ArrayList<String> cameras = new ArrayList<String>();
        int numberOfCameras = CameraUtils.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            cameras.add(getCameraName(activity, i));
        }

        ArrayAdapter<String> cameraSpinnerArrayAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, cameras);
        cameraSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraSpinner.setAdapter(cameraSpinnerArrayAdapter);

        if (actionToEdit instanceof ActionStartRecordingVideo) {
            ActionStartRecordingVideo actionStartRecordingVideo = (ActionStartRecordingVideo) actionToEdit;
            // A stored camera index beyond the cameras present on this device keeps the spinner's
            // default selection.
            if (actionStartRecordingVideo.getCamera() < cameraSpinnerArrayAdapter.getCount()) {
                cameraSpinner.setSelection(actionStartRecordingVideo.getCamera());
            }
            // The quality list depends on the selected camera, so it is filled only after the
            // camera selection has been restored.
            LinkedHashMap<Integer, CamcorderProfile> camcorderProfiles = populateQualitySpinner(activity, qualityLevelSpinner,
                    cameraSpinner.getSelectedItemPosition());
            // Turns the stored profile key back into a spinner position using the map's key order;
            // e.g. keys [1, 4, 5] with stored key 5 gives position 2.
            if (camcorderProfiles.containsKey(actionStartRecordingVideo.getQualityLevel())) {
                ArrayList<Integer> qualityLevels = new ArrayList<Integer>(camcorderProfiles.keySet());
                int index = qualityLevels.indexOf(actionStartRecordingVideo.getQualityLevel());
                if (index != -1) {
                    qualityLevelSpinner.setSelection(index);
                }
            }
            maxDurationEnabledCheckBox.setChecked(actionStartRecordingVideo.isMaxDurationEnabled());
            maxDurationEditText.setText(Duration.format(actionStartRecordingVideo.getMaxDuration()));
            filePathEditText.setText(actionStartRecordingVideo.getPath());
        } else {
            // A new action starts on camera 0 and its first profile, with the 30 minute limit
            // turned on and a default file in external storage.
            cameraSpinner.setSelection(0);
            populateQualitySpinner(activity, qualityLevelSpinner, 0);
            qualityLevelSpinner.setSelection(0);
            maxDurationEnabledCheckBox.setChecked(true);
            maxDurationEditText.setText(Duration.format(30 * 60 * 1000));
            filePathEditText.setText(new File(Environment.getExternalStorageDirectory(),
                    "audio_recording.mp4").getAbsolutePath());
        }

        ScriptHighlighter.highlight(filePathEditText);
        // Sets the initial enabled state of the duration field to match the checkbox.
        updateMaxDurationText(maxDurationEnabledCheckBox, maxDurationEditText);

        maxDurationEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling the limit changes the name format, so the name is rebuilt before the
                // duration field's enabled state is updated.
                int camera = cameraSpinner.getSelectedItemPosition();
                int qualityLevel = getProfileKey(camera, qualityLevelSpinner.getSelectedItemPosition());
                activity.setDefaultName(buildName(activity, camera, qualityLevel,
                        filePathEditText.getText().toString(), maxDurationEnabledCheckBox.isChecked(),
                        NumberInputs.readLong(maxDurationEditText, 30 * 60 * 1000)));
                updateMaxDurationText(maxDurationEnabledCheckBox, maxDurationEditText);
            }
        });
        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                String selectedFile = filePathEditText.getText().toString();
                // A blank path is not passed on, so the file picker opens without a preselected
                // file.
                if (!"".equals(selectedFile.trim())) {
                    intent.putExtra("selectedFile", selectedFile);
                }
                // Request code 9 is the value onActivityResult checks to put the chosen file into
                // the path field.
                activity.startActivityForResult(intent, 9);
            }
        });
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                // Each camera has its own profile list, so the quality spinner is refilled before
                // its position is converted to a key.
                int camera = cameraSpinner.getSelectedItemPosition();
                populateQualitySpinner(activity, qualityLevelSpinner, camera);
                int qualityLevel = getProfileKey(camera, qualityLevelSpinner.getSelectedItemPosition());
                activity.setDefaultName(buildName(activity, camera, qualityLevel,
                        filePathEditText.getText().toString(), maxDurationEnabledCheckBox.isChecked(),
                        NumberInputs.readLong(maxDurationEditText, 30 * 60 * 1000)));
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
                // Do nothing.
            }
        });
        qualityLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                int camera = cameraSpinner.getSelectedItemPosition();
                int qualityLevel = getProfileKey(camera, qualityLevelSpinner.getSelectedItemPosition());
                activity.setDefaultName(buildName(activity, camera, qualityLevel, filePathEditText.getText().toString(),
                        maxDurationEnabledCheckBox.isChecked(), NumberInputs.readLong(maxDurationEditText, 30 * 60 * 1000)));
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
                // Do nothing.
            }
        });
        // One watcher is shared by the path and duration fields, since any edit in either one
        // changes the default name.
        TextWatcher updateNameTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int camera = cameraSpinner.getSelectedItemPosition();
                int qualityLevel = getProfileKey(camera, qualityLevelSpinner.getSelectedItemPosition());
                activity.setDefaultName(buildName(activity, camera, qualityLevel, filePathEditText.getText().toString(),
                        maxDurationEnabledCheckBox.isChecked(), NumberInputs.readLong(maxDurationEditText, 30 * 60 * 1000)));
            }
        };
        filePathEditText.addTextChangedListener(updateNameTextWatcher);
        maxDurationEditText.addTextChangedListener(updateNameTextWatcher);

        // Sets the default name once with the restored values, because the listeners only fire on
        // later changes.
        int camera = cameraSpinner.getSelectedItemPosition();
        int qualityLevel = getProfileKey(camera, qualityLevelSpinner.getSelectedItemPosition());
        activity.setDefaultName(buildName(activity, camera, qualityLevel, filePathEditText.getText().toString(),
                maxDurationEnabledCheckBox.isChecked(), NumberInputs.readLong(maxDurationEditText, 30 * 60 * 1000)));
    }

    /**
     * Index 0 is labelled back-facing, 1 front-facing, and any other index gets a generic label.
     * The number shown is 1-based, e.g. index 2 displays as "3".
     */
    @NotNull
    private static String getCameraName(Context context, int camera) {
        String cameraName;
        if (camera == 0) {
            cameraName = context.getString(R.string.camera_name_back_facing, String.valueOf(camera + 1));
        } else if (camera == 1) {
            cameraName = context.getString(R.string.camera_name_front_facing, String.valueOf(camera + 1));
        } else {
            cameraName = context.getString(R.string.camera_name, String.valueOf(camera + 1));
        }
        return cameraName;
    }

    /**
     * Looks up the display name for a profile key in the names map from CameraUtils.
     */
    @NotNull
    private static String getQualityName(int camera, int qualityLevel) {
        LinkedHashMap<Integer, String> camcorderProfileNames = CameraUtils.getCamcorderProfileNames();
        return camcorderProfileNames.get(qualityLevel);
    }

    /**
     * Converts a spinner position into a profile key using the map's iteration order; e.g. keys
     * [1, 4, 5] and position 1 give 4. The position must lie within the list.
     */
    final int getProfileKey(int camera, int positionInList) {
        LinkedHashMap<Integer, CamcorderProfile> camcorderProfiles = CameraUtils.getCamcorderProfiles(camera);
        ArrayList<Integer> profileIdList = new ArrayList<Integer>(camcorderProfiles.keySet());
        return profileIdList.get(positionInList);
    }

    /**
     * Fills the quality spinner with the names of the given camera's profiles, in map order, and
     * returns that map so callers can convert keys to positions.
     */
    @NotNull
    private LinkedHashMap<Integer, CamcorderProfile> populateQualitySpinner(ActionActivity activity,
                                                                            Spinner qualityLevelSpinner,
                                                                            int camera) {
        // Read before the adapter is replaced, since replacing it resets the selection.
        int qualityLevel = qualityLevelSpinner.getSelectedItemPosition();

        LinkedHashMap<Integer, CamcorderProfile> camcorderProfiles = CameraUtils.getCamcorderProfiles(camera);
        String[] qualityLevels = new String[camcorderProfiles.size()];

        int i = 0;
        for (Map.Entry<Integer, CamcorderProfile> e : camcorderProfiles.entrySet()) {
            qualityLevels[i] = getQualityName(camera, e.getKey());
            i++;
        }
        ArrayAdapter<String> timePickerArrayAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, qualityLevels);
        timePickerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualityLevelSpinner.setAdapter(timePickerArrayAdapter);
        // Keeps the earlier position when it still fits the new list, e.g. position 3 survives
        // only if the new camera has at least 4 profiles.
        if (qualityLevel < qualityLevelSpinner.getCount()) {
            qualityLevelSpinner.setSelection(qualityLevel);
        }

        return camcorderProfiles;
    }

    /**
     * The duration field is editable only while the limit is enabled.
     */
    private void updateMaxDurationText(CheckBox mDurationCheckBox, EditText mDurationEditText) {
        mDurationEditText.setEnabled(mDurationCheckBox.isChecked());
    }

    @Override
    public void onActivityResult(@NotNull ActionActivity activity, @NotNull ViewGroup container, int requestCode,
                                 int resultCode, Intent data) {
        // A cancelled picker leaves the path field unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 9) {
            // A result without the "selectedFile" extra also leaves the field unchanged. Setting
            // the text fires the shared watcher, which refreshes the default name.
            String selectedFile = data.getStringExtra("selectedFile");
            if (selectedFile != null) {
                EditText filenameTextView = (EditText) container.findViewById(R.id.file_path_edit_text);
                filenameTextView.setText(selectedFile);
            }
        }
    }

    /**
     * Reads the action data from the specified <code>container</code> into this action.
     *
     * @param container view containing the action summary
     */
    @Override
    public void readFromView(@NotNull ViewGroup container) {
        Spinner cameraSpinner = (Spinner) container.findViewById(R.id.camera_spinner);
        // The camera is stored as its spinner position, which equals the camera index.
        setCamera(cameraSpinner.getSelectedItemPosition());

        Spinner qualitySpinner = (Spinner) container.findViewById(R.id.quality_level_spinner);
        // setCamera must run first, because the profile key is looked up in the profile list of
        // getCamera().
        setQualityLevel(getProfileKey(getCamera(), qualitySpinner.getSelectedItemPosition()));

        EditText pathEditText = (EditText) container.findViewById(R.id.file_path_edit_text);
        setPath(pathEditText.getText().toString());

        CheckBox maxDurationEnabledCheckBox = (CheckBox) container.findViewById(R.id.max_duration_enabled_check_box);
        setMaxDurationEnabled(maxDurationEnabledCheckBox.isChecked());

        EditText maxDurationEditText = (EditText) container.findViewById(R.id.max_duration_edit_text);
        // An empty or unreadable duration field is stored as the 30 minute default.
        setMaxDuration(NumberInputs.readLong(maxDurationEditText, 30 * 60 * 1000));
    }

}
