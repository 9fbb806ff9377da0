/*
 * Flow action that plays a chosen ringtone, alarm or notification sound on the matching audio
 * stream and lets the flow continue without waiting for playback. execute maps soundType to a
 * stream and skips playback when that stream is muted. Otherwise it can post a notification whose
 * intent carries an id, then prepares and starts a MediaPlayer in a background task. Each player
 * is kept in the static players map under that id, so stopSounds can stop one sound by id or all
 * of them, and releasePlayer removes it again. The editor side fills the sound type spinner, opens
 * the system ringtone picker and takes its answer in onActivityResult, while ringtoneUri,
 * soundName and soundType are written and read as XML.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoundAction extends BaseAction {

    @NonNls
    static final Logger LOGGER = Logger.getLogger(SoundAction.class.getName());

    @NotNull
    static HashMap players = new HashMap();

    @Nullable
    Uri ringtoneUri;

    @NotNull
    String soundName = "";

    @NotNull
    SoundType soundType = SoundType.NOTIFICATION;

    boolean showStopNotification = false;

    public static void stopSounds(@Nullable Intent intent) {
        if (intent != null) {
            // The id comes from the extra set on the notification intent in execute; an intent
            // without it looks up key 0. Unknown or already released ids find no player and do
            // nothing.
            int key = intent.getIntExtra("sound_to_stop", 0);
            MediaPlayer mediaPlayer = (MediaPlayer)players.get(key);
            if (mediaPlayer != null) {
                releasePlayer(mediaPlayer);
            }
        } else {
            // Copies the values first because releasePlayer removes entries from players, which
            // would break iteration over the live values view with
            // ConcurrentModificationException.
            for (final MediaPlayer mediaPlayer : new ArrayList<MediaPlayer>(players.values())) {
                releasePlayer(mediaPlayer);
            }
        }
    }

    private static void releasePlayer(@NotNull MediaPlayer mediaPlayer) {
        // stop and release are guarded separately, so an IllegalStateException from stop still
        // lets release run and the map entry be removed.
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "Could not stop the player", e);
            }
        }
        try {
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "Could not release the player", e);
            }
        }

        // remove from map
        for (final Iterator<Map.Entry<Object,MediaPlayer>> iterator = players.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<Object, MediaPlayer> entry = iterator.next();
            if (entry.getValue() == mediaPlayer) {
                iterator.remove();
            }
        }
    }

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        return buildDefaultName(context, soundName, soundType);
    }

    @NotNull
    private String buildDefaultName(@NotNull Context context, @NotNull String soundName, @NotNull SoundType soundType) {
        // The type label is looked up under the key SoundType. plus the enum constant name, e.g.
        // SoundType.ALARM for ALARM.
        return context.getResources().getString(R.string.action_sound_default_name,
                LocalizedText.translate("SoundType." + soundType.name()),
                soundName);
    }

    @Nullable
    public Uri getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(@Nullable Uri ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    @NotNull
    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(@NotNull String soundName) {
        this.soundName = soundName;
    }

    @NotNull
    public SoundType getSoundType() {
        return soundType;
    }

    public void setSoundType(@NotNull SoundType soundType) {
        this.soundType = soundType;
    }

    public boolean isShowStopNotification() {
        return showStopNotification;
    }

    public void setShowStopNotification(boolean showStopNotification) {
        this.showStopNotification = showStopNotification;
    }

    @Override
    public void execute(@NotNull final Flow flow, final FlowExecutionContext flowExecutionContext, @NotNull final Connection startConnection, @NotNull final Node node, @NotNull final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManagerService();

        final Uri uri = ringtoneUri;
        if (uri != null) {
            final AudioManager audioManager = (AudioManager)actionManagerService.getSystemService(ActionManagerService.AUDIO_SERVICE);

            final int streamType;
            // The stream both decides whether the sound is audible, through the volume check
            // below, and is passed to the player, so sounds follow the volume of the matching
            // system stream.
            switch (soundType) {
                case ALARM:
                    streamType = AudioManager.STREAM_ALARM;
                    break;
                case NOTIFICATION:
                    streamType = AudioManager.STREAM_NOTIFICATION;
                    break;
                case RINGTONE:
                    streamType = AudioManager.STREAM_RING;
                    break;
                default:
                    streamType = AudioManager.STREAM_RING;
            }

            // A stream at volume 0 skips playback and the notification entirely; the action still
            // ends normally below.
            if (audioManager.getStreamVolume(streamType) != 0) {
                // One id keys the notification, the stop intent extra and the players entry.
                // Actions whose display text has the same hash share it, so a later play replaces
                // the earlier map entry and notification.
                final int notificationId = getDisplayText().hashCode();
                final NotificationManager notificationManager = (NotificationManager)actionManagerService.getSystemService(ActionManagerService.NOTIFICATION_SERVICE);

                if (showStopNotification) {
                    String title = actionManagerService.getString(R.string.sound_playing_notification_title);
                    String message = actionManagerService.getString(R.string.sound_playing_notification_message);
                    final Notification notification = new Notification(R.drawable.ic_stat_sound_on, title, System.currentTimeMillis());
                    final Intent intent = new Intent(actionManagerService, ActionManagerService.class);
                    intent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.STOP_ACTION_SOUND");
                    intent.putExtra("sound_to_stop", notificationId);
                    // The pending intent uses getDisplayText().hashCode(), the same value as
                    // notificationId, as its request code, and FLAG_CANCEL_CURRENT replaces any
                    // earlier one with that code so the extra is current.
                    notification.setLatestEventInfo(actionManagerService, title, message, PendingIntent.getService(actionManagerService, getDisplayText().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT));
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // FLAG_NO_CLEAR keeps a clear-all from removing it, and FLAG_AUTO_CANCEL
                    // removes it once tapped; the listeners below also cancel it when playback
                    // ends.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notificationManager.notify(notificationId, notification);
                }

                new BackgroundTask() {
                    @Override
                    public Object compute() throws IOException {
                        final MediaPlayer mediaPlayer = new MediaPlayer();
                        // Registered before preparing so stopSounds can already find it by id.
                        players.put(notificationId, mediaPlayer);

                        // PARTIAL_WAKE_LOCK keeps the CPU running while the sound plays with the
                        // screen off; MediaPlayer needs the WAKE_LOCK permission for this.
                        mediaPlayer.setWakeMode(actionManagerService, PowerManager.PARTIAL_WAKE_LOCK);
                        mediaPlayer.setDataSource(actionManagerService, uri);

                        mediaPlayer.setAudioStreamType(streamType);

                        mediaPlayer.setLooping(false);

                        // prepare is the blocking variant and throws IOException for a source that
                        // can't be played.
                        mediaPlayer.prepare();
                        // A seek-complete event is treated as a sign of a looping file: the player
                        // is released at that point and the stop notification, if any, is removed.
                        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            public void onSeekComplete(MediaPlayer mp) {
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    LOGGER.log(Level.FINE, LogFormat.describeItem(flow, SoundAction.this) + " uri " + uri + " seems to be a looping file, stop after seek.");
                                }
                                releasePlayer(mp);
                                if (showStopNotification) {
                                    notificationManager.cancel(notificationId);
                                }
                            }
                        });
                        mediaPlayer.start();
                        // On normal end of playback the player is released, dropping it from
                        // players, and the stop notification is cancelled.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                releasePlayer(mp);
                                if (showStopNotification) {
                                    notificationManager.cancel(notificationId);
                                }
                            }
                        });

                        return null;
                    }

                    @Override
                    protected void onComplete() {
                        try {
                            // getResult is called for its side effect: any Throwable it throws is
                            // logged and shown as an error notification for the flow.
                            getResult();
                        } catch (Throwable t) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, LogFormat.describeItem(flow, SoundAction.this), t);
                            }
                            actionManagerService.showFlowNotification(
                                    actionManagerService.getString(R.string.error_title),
                                    actionManagerService.getString(R.string.action_sound_failed),
                                    flow, -1);
                        }
                    }
                }.start();
            }
        } else {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormat.describeItem(flow, this) + " Sound '" + soundName + "' has no uri set.");
            }
        }

        // Runs right after the task is started or the action is skipped, so the flow goes on while
        // the sound is still playing; playback errors never change the flow's path.
        flow.onActionEnd(flowExecutionContext, startConnection, (ActionNode)node, this, null, executionContext);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "soundType").text(soundType.name()).endTag("", "soundType");
        // soundName is stored under alarmName; readXml must use the same tag.
        serializer.startTag("", "alarmName").text(soundName).endTag("", "alarmName");
        // uri is left out when no sound is chosen, so on reading ringtoneUri keeps whatever value
        // it had before.
        if (ringtoneUri != null) {
            serializer.startTag("", "uri").text(String.valueOf(ringtoneUri)).endTag("", "uri");
        }
        serializer.startTag("", "showStopSoundNotification").text(String.valueOf(showStopNotification)).endTag("", "showStopSoundNotification");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xmlPullParser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        String tag = null;
        int eventType;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (tag != null) {
                        if ("useDefaultName".equals(tag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tag)) {
                            name = text;
                        } else if ("soundType".equals(tag)) {
                            // valueOf throws IllegalArgumentException for text that names no
                            // SoundType constant, which aborts the read.
                            soundType = SoundType.valueOf(text);
                        } else if ("alarmName".equals(tag)) {
                            soundName = text;
                        } else if ("uri".equals(tag)) {
                            ringtoneUri = Uri.parse(text);
                        } else if ("showStopSoundNotification".equals(tag)) {
                            showStopNotification = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(xmlPullParser.getName())) {
                        return; // next action can be parsed now
                    }
                    tag = null;
                    break;
            }
        }
    }

    @Override
    public void showSummary(@NotNull final ActionActivity actionActivity, @NotNull ViewGroup summaryParent, @Nullable Action existingAction) {
        final LayoutInflater layoutInflater = (LayoutInflater)actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.action_sound, summaryParent);

        final Button selectSoundButton = (Button)summaryParent.findViewById(R.id.select_sound_button);
        final Spinner soundTypeSpinner = (Spinner)summaryParent.findViewById(R.id.sound_type_spinner);
        final CheckBox showStopNotificationCheckBox = (CheckBox)summaryParent.findViewById(R.id.show_stop_sound_notification_check_box);

        final Resources resources = actionActivity.getResources();
        // Item order must match SoundType's declaration order, since the selection is set from
        // ordinal() and read back with values()[position].
        final String[] items = new String[]{
                resources.getString(R.string.sound_type_alarm),
                resources.getString(R.string.sound_type_notification),
                resources.getString(R.string.sound_type_ringtone)
        };

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        soundTypeSpinner.setAdapter(adapter);

        // Copies the edited action's values into this object's own fields, which the listeners and
        // onActivityResult then change directly; only the check box is left for readFromView.
        if (existingAction instanceof SoundAction) {
            SoundAction soundAction = (SoundAction)existingAction;
            ringtoneUri = soundAction.getRingtoneUri();
            soundName = soundAction.getSoundName();
            soundType = soundAction.getSoundType();
            showStopNotificationCheckBox.setChecked(soundAction.isShowStopNotification());
        } else {
            ringtoneUri = null;
            soundName = actionActivity.getString(R.string.silent);
            soundType = SoundType.NOTIFICATION;
            showStopNotificationCheckBox.setChecked(false);
        }

        soundTypeSpinner.setSelection(soundType.ordinal());

        selectSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                // The picker is limited to sounds of the currently selected type and opens with
                // the current uri preselected.
                switch (soundType) {
                    case ALARM:
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                        break;
                    case NOTIFICATION:
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case RINGTONE:
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                        break;
                }
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, actionActivity.getResources().getString(R.string.select_sound_title));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
                // Request code 5 is the one onActivityResult checks to recognise the picker's
                // answer.
                actionActivity.startActivityForResult(intent, 5);
            }
        });

        soundTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Changing the type keeps the chosen sound and only updates soundType and the
                // default name.
                soundType = SoundType.values()[position];
                actionActivity.setDefaultName(buildDefaultName(actionActivity, soundName, soundType));
            }

            public void onNothingSelected(AdapterView parent) {
                // do nothing
            }
        });

        actionActivity.setDefaultName(buildDefaultName(actionActivity, soundName, soundType));
    }

    @Override
    public void readFromView(@NotNull ViewGroup summaryParent) {
        // Only the check box is read here; ringtoneUri, soundName and soundType were already
        // written to the fields by showSummary, the spinner listener and onActivityResult.
        final CheckBox showStopNotificationCheckBox = (CheckBox)summaryParent.findViewById(R.id.show_stop_sound_notification_check_box);
        setShowStopNotification(showStopNotificationCheckBox.isChecked());
    }

    @Override
    public void onActivityResult(@NotNull ActionActivity actionActivity, @NotNull ViewGroup summaryParent, int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5: // soundPickerResult
                    // A null picked uri is how the picker reports the silent choice; it clears
                    // ringtoneUri so execute plays nothing.
                    final Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        ringtoneUri = uri;
                        final Ringtone ringtone = RingtoneManager.getRingtone(actionActivity, uri);
                        // If the uri can't be resolved to a Ringtone, the new uri is kept but
                        // soundName and the default name stay as they were.
                        if (ringtone != null) {
                            soundName = ringtone.getTitle(actionActivity);
                            actionActivity.setDefaultName(buildDefaultName(actionActivity, soundName, soundType));
                        }
                    } else {
                        soundName = actionActivity.getString(R.string.silent);
                        actionActivity.setDefaultName(buildDefaultName(actionActivity, soundName, soundType));
                        ringtoneUri = null;
                    }
                    break;
            }
        }
    }
}
