/*
 * Records audio with the platform MediaRecorder into a file whose path may contain placeholders,
 * and provides the settings screen, default name and XML form for that configuration. The
 * recorder, wake lock and notification id are static, so at most one recording exists
 * process-wide, and any instance's stopRecording ends it. execute builds and starts the recorder,
 * takes a screen-dim wake lock, posts an ongoing notification whose tap sends a stop intent to
 * ActionManagerService, and reports the action as finished while recording goes on. Recording ends
 * through stopRecording, which runs on a recorder error, on any recorder info event, or when
 * called from outside.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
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
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.AudioSource;
import ch.talnofen.pgam.androidautomagic.util.Duration;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AudioRecordAction extends BaseAction {

    @NonNls
    private static final Logger logger = Logger.getLogger(AudioRecordAction.class.getName());

    /**
     * Shared by all instances: non-null exactly while a recording is set up or running, which is
     * what isRecording reports and what blocks a second execute.
     */
    @Nullable
    private static MediaRecorder recorder;
    /**
     * Held from just before prepare until stopRecording or the failure path releases it; stays
     * null when no recording was started.
     */
    @Nullable 
    private static WakeLock wakeLock;
    /**
     * Written by execute before the recorder is configured, so that stopRecording can cancel the
     * matching notification later.
     */
    private static int notificationId;
    @NotNull
    private AudioSource audioSource = AudioSource.MIC;
    @NotNull
    private String path = "";
    @NotNull
    private AudioEncoder audioEncoder = AudioEncoder.AMR_NB;
    private boolean maxDurationEnabled = true;
    /**
     * Milliseconds: 1800 * 1000 = 1,800,000 ms, i.e. 30 minutes; the same literal is the fallback
     * wherever a duration cannot be parsed.
     */
    private long maxDuration = 1800 * 1000;

    public static boolean isRecording() {
        return recorder != null;
    }

    /**
     * Safe to call when nothing is recording: every step checks for null, and the notification
     * cancel runs regardless.
     */
    public static void stopRecording(@NotNull Context context) {
        if (recorder != null) {
            // stop throws IllegalStateException if the recorder never reached the started state,
            // as after an early error, so that case is ignored and release still runs.
            try {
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

            // Clearing the field is what makes isRecording false and lets the next execute start a
            // new recording.
            recorder = null;
        }

        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception ex) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not release wakelock", ex);
                }
            }
            wakeLock = null;
        }

        // Cancels by the last id stored by execute; if no recording was ever started the id is
        // still 0.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return buildDescription(context, audioSource, path, audioEncoder, maxDurationEnabled, maxDuration);
    }

    @NotNull
    final String buildDescription(@NotNull Context context, AudioSource audioSource, String path, AudioEncoder audioEncoder, boolean maxDurationEnabled, final long maxDuration) {
        if (maxDurationEnabled) {
            return context
                    .getResources()
                    .getString(R.string.action_start_recording_audio_max_duration_default_name, LocalizedText.translate("AudioSource." + audioSource.name()),
                               LocalizedText.translate("AudioEncoder." + audioEncoder.name()), path, Duration.format(maxDuration));
        } else {
            return context
                    .getResources()
                    .getString(R.string.action_start_recording_audio_default_name, LocalizedText.translate("AudioSource." + audioSource.name()),
                               LocalizedText.translate("AudioEncoder." + audioEncoder.name()), path);
        }
    }

    @NotNull
    public AudioSource getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(@NotNull AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public void setPath(@NotNull String path) {
        this.path = path;
    }

    @NotNull
    public AudioEncoder getAudioEncoder() {
        return audioEncoder;
    }

    public void setAudioEncoder(@NotNull AudioEncoder audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public boolean isMaxDurationEnabled() {
        return maxDurationEnabled;
    }

    public void setMaxDurationEnabled(boolean maxDurationEnabled) {
        this.maxDurationEnabled = maxDurationEnabled;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    /**
     * Always reports back through flow.onActionEnd exactly once, with null on a successful start
     * and an AppException on refusal or failure. It does not wait for the recording to finish.
     */
    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node, @NotNull ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManagerService();

        // Only one recording may run at a time because the recorder is static; a second start is
        // reported as an error instead of replacing the first.
        if (isRecording()) {
            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this, new AppException(service.getString(R.string.already_recording_audio)), executionContext);
            return;
        } 

        try {
            // Placeholders are resolved now, at run time, so the stored path keeps its template
            // form.
            final String resolvedPath = PlaceholderFormatter.format(executionContext, path);

            // The same hash is used as the PendingIntent request code below, so restarting the
            // same action replaces its earlier stop intent.
            final int notificationId = getDisplayText().hashCode();

            recorder = new MediaRecorder();
            AudioRecordAction.notificationId = notificationId;

            // MediaRecorder needs this order: source before output format, format before encoder
            // and output file, and prepare before start; reordering these calls makes the recorder
            // throw IllegalStateException.
            recorder.setAudioSource(audioSource.getValue());
            // MPEG_4 container for every encoder, which matches the default ".m4a" file name
            // offered in the settings screen.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            recorder.setAudioEncoder(audioEncoder.getCode());

            // Fixed rate pairs per codec: AMR_NB at 12,200 bit/s and 8 kHz, AMR_WB at 23,850 bit/s
            // and 16 kHz, AAC at 96,000 bit/s and 44.1 kHz; the AMR values are the top bit rates
            // those codecs define.
            switch (audioEncoder) {
                case AMR_NB:
                    recorder.setAudioEncodingBitRate(12200);
                    recorder.setAudioSamplingRate(8000);
                    break;
                case AMR_WB:
                    recorder.setAudioEncodingBitRate(23850);
                    recorder.setAudioSamplingRate(16000);
                    break;
                case AAC:
                    recorder.setAudioEncodingBitRate(96000);
                    recorder.setAudioSamplingRate(44100);
                    break;
            }

            recorder.setOutputFile(resolvedPath);
            if (maxDurationEnabled) {
                // The recorder takes an int in milliseconds; 1,800,000 ms fits easily.
                recorder.setMaxDuration((int) maxDuration);
            }

            // Both listeners call the static stopRecording with the service as Context, so they
            // act on whatever recording is current at that moment.
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    stopRecording(service);
                }
            });

            // any info event (e.g. the max duration being reached) ends the recording
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    stopRecording(service);
                }
            });

            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the lock is
            // stored in the static field only after acquire succeeded.
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            WakeLock newWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, AudioRecordAction.class.getSimpleName());
            newWakeLock.acquire();
            AudioRecordAction.wakeLock = newWakeLock;

            // Any exception here or earlier lands in the catch block, which undoes the recorder
            // and wake lock set up so far.
            recorder.prepare();
            recorder.start();

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.describeItem(flow, this) + " Started recording audio to " + resolvedPath);
            }

            final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            final String notificationText = service.getString(R.string.audio_recording_notification_title);
            final String description = service.getString(R.string.audio_recording_notification_message);

            // The notification is built only after start succeeded, so the failure path has no
            // notification to remove.
            @SuppressWarnings("deprecation")
            final Notification notification = new Notification(R.drawable.ic_stat_microphone, notificationText, System.currentTimeMillis());

            Intent stopIntent = new Intent(service, ActionManagerService.class);
            stopIntent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.STOP_RECORDING_AUDIO");
            // The intent targets ActionManagerService with the stop action; FLAG_CANCEL_CURRENT
            // drops any earlier PendingIntent with the same request code, so its extras and action
            // are fresh.
            final PendingIntent pendingIntent = PendingIntent.getService(service, getDisplayText().hashCode(), stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            @SuppressWarnings({"deprecation", "UnnecessaryLocalVariable"}) final Notification newNotification = notification;
            //noinspection deprecation
            newNotification.setLatestEventInfo(service, notificationText, description, pendingIntent);
            //noinspection deprecation
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            //noinspection deprecation
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Posted under the id stored in the static field, which is the id stopRecording
            // cancels.
            notificationManager.notify(notificationId, notification);

            // The action counts as done as soon as recording has started; the flow continues while
            // audio is still being captured.
            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this, null, executionContext);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, LogFormat.describeItem(flow, this)
                        + " Could not start recording audio. The selected audio source might not be available on this device.", e);
            }
            // Releases rather than stops, since a recorder that failed before or during start has
            // nothing to stop; nulling the field allows a later retry.
            if (recorder != null) {
                try {
                    recorder.release();
                } catch (IllegalStateException ex) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not release the player", ex);
                    }
                }

                recorder = null;
            }

            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (Exception ex) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormat.describeItem(flow, this) + " Could not release wakelock", ex);
                    }
                }

                wakeLock = null;
            }
            // The cause is kept in the AppException so the flow's error handling sees the original
            // failure.
            flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this, new AppException("Could not start recording audio", e), executionContext);
        }
    }

    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
        serializer
                .startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName")
                .startTag("", "name").text(name).endTag("", "name")
                .startTag("", "audioSource").text(audioSource.name()).endTag("", "audioSource")
                .startTag("", "path").text(path).endTag("", "path")
                .startTag("", "audioEncoder").text(audioEncoder.name()).endTag("", "audioEncoder")
                .startTag("", "maxDurationEnabled").text(String.valueOf(maxDurationEnabled)).endTag("", "maxDurationEnabled")
                .startTag("", "maxDuration").text(String.valueOf(maxDuration)).endTag("", "maxDuration");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Resetting on every end tag means whitespace between elements is not assigned
                    // to the previous field.
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("audioSource".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for a name that is not an
                            // enum constant, which aborts the import.
                            audioSource = AudioSource.valueOf(text);
                        } else if ("path".equals(currentTag)) {
                            path = text;
                        } else if ("audioEncoder".equals(currentTag)) {
                            audioEncoder = AudioEncoder.valueOf(text);
                        } else if ("maxDurationEnabled".equals(currentTag)) {
                            maxDurationEnabled = Boolean.parseBoolean(text);
                        } else if ("maxDuration".equals(currentTag)) {
                            // Unparseable text falls back to 1,800,000 ms instead of failing.
                            maxDuration = NumberInputs.parseDurationOrDefault(text, 1800 * 1000);
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    @Override
    public void showSummary(@NotNull final ActionActivity activity, @NotNull final ViewGroup parent, Action existingAction) {

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_start_recording_audio, parent);

        final Spinner audioSourceSpinner = (Spinner) parent.findViewById(R.id.audio_source_spinner);
        final Spinner audioEncoderSpinner = (Spinner) parent.findViewById(R.id.audio_encoder_spinner);
        final CheckBox maxDurationCheckBox = (CheckBox) parent.findViewById(R.id.max_duration_enabled_check_box);
        final EditText maxDurationText = (EditText) parent.findViewById(R.id.max_duration_edit_text);
        final EditText filePathText = (EditText) parent.findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = (Button) parent.findViewById(R.id.file_picker_button);

        // Adapters are filled in values() order, so a spinner position equals the enum ordinal;
        // readFromView and the listeners depend on this to map positions back to enum constants.
        AudioSource[] values = AudioSource.values();
        List<String> audioSourceStrings = new ArrayList<String>();
        for (AudioSource audioSource : values) {
            audioSourceStrings.add(LocalizedText.translate("AudioSource." + audioSource.name()));
        }
        ArrayAdapter<String> audioSourceAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, audioSourceStrings);
        audioSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioSourceSpinner.setAdapter(audioSourceAdapter);

        AudioEncoder[] audioEncodingValues = AudioEncoder.values();
        String[] audioEncoders = new String[audioEncodingValues.length];
        for (int i = 0; i < audioEncoders.length; i++) {
            audioEncoders[i] = LocalizedText.translate("AudioEncoder." + audioEncodingValues[i].name());
        }
        ArrayAdapter<String> audioEncodingAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, audioEncoders);
        audioEncodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioEncoderSpinner.setAdapter(audioEncodingAdapter);

        // Only an action of this type can supply values; for a new action or another type the
        // defaults below are shown.
        if (existingAction instanceof AudioRecordAction) {
            AudioRecordAction audioRecordAction = (AudioRecordAction) existingAction;
            audioSourceSpinner.setSelection(audioRecordAction.getAudioSource().ordinal());
            audioEncoderSpinner.setSelection(audioRecordAction.getAudioEncoder().ordinal());
            maxDurationCheckBox.setChecked(audioRecordAction.isMaxDurationEnabled());
            maxDurationText.setText(Duration.format(audioRecordAction.getMaxDuration()));
            filePathText.setText(audioRecordAction.getPath());
        } else {
            // These defaults mirror the field initialisers, apart from the path, which points to
            // "audio_recording.m4a" in external storage.
            audioSourceSpinner.setSelection(AudioSource.MIC.ordinal());
            audioEncoderSpinner.setSelection(AudioEncoder.AMR_NB.ordinal());
            maxDurationCheckBox.setChecked(true);
            maxDurationText.setText(Duration.format(1800 * 1000));
            filePathText.setText(new File(Environment.getExternalStorageDirectory(), "audio_recording.m4a").getAbsolutePath());
        }
        ScriptHighlighter.highlight(filePathText);

        // Applied once for the initial checkbox state; afterwards the listener keeps the field in
        // step.
        updateDurationField(maxDurationCheckBox, maxDurationText);
        maxDurationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The default name is rebuilt from the current widget values; if the duration text
                // cannot be read, 1,800,000 ms is used.
                activity.setDefaultName(buildDescription(activity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], filePathText.getText().toString(),
                                                         AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationCheckBox.isChecked(),
                                                         NumberInputs.readLong(maxDurationText, 1800 * 1000)));
                updateDurationField(maxDurationCheckBox, maxDurationText);
            }
        });

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
                String currentPath = filePathText.getText().toString();
                // A blank path is not passed on, so the picker opens without a preselected file.
                if (!("".equals(currentPath.trim()))) {
                    filePickerIntent.putExtra("selectedFile", currentPath);
                }
                // Request code 9 is the one onActivityResult answers to.
                activity.startActivityForResult(filePickerIntent, 9);
            }
        });

        audioEncoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                activity.setDefaultName(buildDescription(activity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], filePathText.getText().toString(),
                                                         AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationCheckBox.isChecked(),
                                                         NumberInputs.readLong(maxDurationText, 1800 * 1000)));
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // One watcher serves both text fields, since each edit changes the same description.
        final TextWatcher textWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDescription(activity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], filePathText.getText().toString(),
                                                         AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationCheckBox.isChecked(),
                                                         NumberInputs.readLong(maxDurationText, 1800 * 1000)));
            }
        };
        filePathText.addTextChangedListener(textWatcher);
        maxDurationText.addTextChangedListener(textWatcher);

        // Sets the default name once for the initial values, because none of the listeners has
        // fired yet.
        activity.setDefaultName(buildDescription(activity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], filePathText.getText().toString(),
                                                 AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationCheckBox.isChecked(),
                                                 NumberInputs.readLong(maxDurationText, 1800 * 1000)));
    }

    /**
     * Only toggles whether the field is enabled; its text is kept, so unticking and re-ticking
     * restores the old value.
     */
    private void updateDurationField(CheckBox maxDurationCheckBox, EditText maxDurationText) {
        maxDurationText.setEnabled(maxDurationCheckBox.isChecked());
    }

    @Override
    public void onActivityResult(@NotNull ActionActivity activity, @NotNull ViewGroup parent, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9:
                    String file = data.getStringExtra("selectedFile");
                    if (file != null) {
                        EditText filenameText = (EditText) parent.findViewById(R.id.file_path_edit_text);
                        filenameText.setText(file);
                    }
                    break;
            }
        }
    }

    @Override
    public void readFromView(@NotNull ViewGroup parent) {
        setAudioSource(AudioSource.values()[((Spinner) parent.findViewById(R.id.audio_source_spinner)).getSelectedItemPosition()]);
        setPath(((EditText) parent.findViewById(R.id.file_path_edit_text)).getText().toString());
        setAudioEncoder(AudioEncoder.values()[((Spinner) parent.findViewById(R.id.audio_encoder_spinner)).getSelectedItemPosition()]);
        setMaxDurationEnabled(((CheckBox) parent.findViewById(R.id.max_duration_enabled_check_box)).isChecked());
        // A duration that cannot be read is stored as 1,800,000 ms rather than rejected.
        setMaxDuration(NumberInputs.readLong((EditText) parent.findViewById(R.id.max_duration_edit_text), 1800 * 1000));
    }
}
