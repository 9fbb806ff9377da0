/*
 * Robolectric tests that build one action of each type through its editor and check that it
 * survives a save, an unchanged re-save and a service restart. Each test then runs the action in a
 * flow that ends with a toast and checks its effects on toasts, notifications, media, camera or
 * vibrator shadows. The usual order is: edit opens the editor, text and choose fill it,
 * saveAndReload persists and returns the reloaded action, run taps Execute, and await settles
 * until the flow has no executions left. The helpers at the end are static and package-visible, so
 * ActionRulesTest uses them too.
 */
package ch.talnofen.pgam.androidautomagic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.FlowListActivity;
import ch.talnofen.pgam.androidautomagic.InputDialogActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.VideoRecorderActivity;
import ch.talnofen.pgam.androidautomagic.colorpicker.views.ColorPickerView;
import ch.talnofen.pgam.androidautomagic.execution.StatusIcon;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.AudioSource;
import ch.talnofen.pgam.androidautomagic.util.SpeechManager;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

  @Test
  public void sleepWaitsThenTheFlowGoesOn() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, SleepAction.class);
    // The interval text "2s" is stored as 2000 ms.
    text(editor, R.id.interval_edit_text, "2s");
    SleepAction sleep = (SleepAction) saveAndReload(host, editor);
    assertEquals(2000L, sleep.getMillis());

    // Right after Execute the sleep still holds the flow, so the toast has not shown. await then
    // advances the looper until the flow ends.
    Flow flow = run(host, sleep);
    assertFalse(ShadowToast.showedToast("went on"));
    await(host, flow);
    assertTrue(ShadowToast.showedToast("went on"));
  }

  @Test
  public void writeToLogExpandsPlaceholders() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, WriteToLogAction.class);
    // The text is saved unexpanded and expanded only when the action runs, so {1+2} becomes 3.
    text(editor, R.id.text_edit_text, "sum {1+2}");
    WriteToLogAction log = (WriteToLogAction) saveAndReload(host, editor);
    assertEquals("sum {1+2}", log.getText());
    Flow flow = run(host, log);
    await(host, flow);
    assertTrue(ShadowToast.showedToast("went on"));
    boolean logged = false;
    for (String line : host.service().getMessageLog()) {
      // The message log holds lines, one of which contains the expanded text after a quote, e.g.
      // "' sum 3\n".
      logged |= line.contains("' sum 3\n");
    }
    assertTrue(host.service().getMessageLog().toString(), logged);
  }

  @Test
  public void notificationOnScreenToastsTheExpandedText() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, NotificationScreenAction.class);
    text(editor, R.id.text_edit_text, "hello {1+2}");
    Action toast = saveAndReload(host, editor);
    await(host, run(host, toast));
    assertTrue(ShadowToast.showedToast("hello 3"));
    assertTrue(ShadowToast.showedToast("went on"));
  }

  @Test
  public void notificationOnStatusbarPostsAndItsTapOpensTheFlow() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, NotificationStatusBarAction.class);
    text(editor, R.id.title_edit_text, "Title {1+1}");
    text(editor, R.id.message_edit_text, "Message");
    // Spinner positions are chosen by enum ordinal, so this relies on the spinner listing
    // StatusIcon values in enum order.
    choose(editor, R.id.icon_spinner, StatusIcon.HOUSE.ordinal());
    for (int id : new int[] {R.id.sound_check_box, R.id.vibrate_check_box, R.id.flash_led_check_box}) {
      ((CheckBox) editor.findViewById(id)).setChecked(true);
    }
    // The LED colour comes from the colour picker: a tap at the top of its hue bar picks red.
    editor.findViewById(R.id.flash_led_color_panel_view).performClick();
    ColorPickerView picker = (ColorPickerView) AppHost.topDialog().findViewById(R.id.color_picker_view);
    // Measuring and laying out at 300x260 gives the picker a size and drawing offset. The touch
    // point lies 2 px inside the right edge, at the top offset.
    picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.EXACTLY));
    picker.layout(0, 0, 300, 260);
    float x = 300 - picker.getDrawingOffset() - 2;
    float y = picker.getDrawingOffset();
    picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    // OK closes the picker dialog and hands the picked colour to the editor.
    host.tap("OK");
    NotificationStatusBarAction action = (NotificationStatusBarAction) saveAndReload(host, editor);
    assertEquals(Color.RED, action.getFlashLedColor());

    Flow flow = run(host, action);
    await(host, flow);
    assertTrue(ShadowToast.showedToast("went on"));
    Notification posted = null;
    for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      // The posted notification is the one whose ticker is the expanded title, "Title 2". If
      // several match, the last one is kept.
      posted = "Title 2".equals(String.valueOf(n.tickerText)) ? n : posted;
    }
    assertNotNull(posted);
    assertEquals("Message", String.valueOf(shadowOf(posted).getContentText()));
    assertEquals(R.drawable.ic_stat_home, posted.icon);
    // The sound and vibrate boxes map to the default flags. The LED colour is carried in ledARGB,
    // not in defaults.
    assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, posted.defaults);
    assertEquals(Color.RED, posted.ledARGB);

    // Sending the content intent opens the flow editor on the flow that posted it.
    posted.contentIntent.send();
    host.settle();
    assertTrue(host.top() instanceof FlowActivity);
    assertEquals(flow.getDisplayText(), host.top().getIntent().getStringExtra("flow.name"));
  }

  @Test
  public void soundPlaysTheChosenSoundOnItsStreamUntilItsNotificationStopsIt() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, SoundAction.class);
    choose(editor, R.id.sound_type_spinner, SoundType.ALARM.ordinal());
    ((CheckBox) editor.findViewById(R.id.show_stop_sound_notification_check_box)).setChecked(true);
    // "Select sound" starts the ringtone picker outside the app, recorded in host.outside. The
    // test answers it with a picked URI as the editor's activity result.
    host.tap("Select sound");
    Intent picker = host.outside.get(host.outside.size() - 1);
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    // Sound type ALARM asks the picker for alarm sounds.
    assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
    Uri uri = Uri.parse("content://media/internal/audio/media/7");
    shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
    SoundAction sound = (SoundAction) saveAndReload(host, editor);
    assertEquals(uri, sound.getRingtoneUri());
    assertEquals(SoundType.ALARM, sound.getSoundType());

    // The phone has the sound, and its alarm volume up.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    await(host, run(host, sound));
    int id = sound.getDisplayText().hashCode();
    MediaPlayer player = playing(host, id);
    assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());

    // The stop notification's intent ends playback and removes the player from
    // SoundAction.players.
    shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).contentIntent.send();
    host.settle();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertTrue(SoundAction.players.isEmpty());
  }

  @Test
  public void inputDialogAsksAndTheFlowGoesOnWithTheAnswer() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, InputDialogAction.class);
    text(editor, R.id.title_edit_text, "Pick {1+1}");
    // For SINGLE_CHOICE the input values are a comma-separated list shown as choices, with the
    // default preselected.
    choose(editor, R.id.input_dialog_type_spinner, InputDialogType.SINGLE_CHOICE.ordinal());
    text(editor, R.id.input_values_edit_text, "red,green,blue");
    text(editor, R.id.default_value_edit_text, "green");
    InputDialogAction input = (InputDialogAction) saveAndReload(host, editor);
    assertEquals(InputDialogType.SINGLE_CHOICE, input.getType());
    assertEquals("red,green,blue", input.getInputValues());

    Flow flow = run(host, input, "{operation} {value}");
    assertTrue(host.top() instanceof InputDialogActivity);
    // The dialog shows the expanded title, "Pick 2".
    assertTrue(host.texts().toString(), host.texts().contains("Pick 2"));
    // Choosing "blue" over the default "green" and confirming passes operation "ok" and value
    // "blue" on.
    host.tap("blue");
    host.tap("OK");
    await(host, flow);
    assertTrue(ShadowToast.showedToast("ok blue"));
  }

  @Test
  public void recordingAudioRecordsUntilItsNotificationStopsIt() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, AudioRecordAction.class);
    choose(editor, R.id.audio_source_spinner, AudioSource.CAMCORDER.ordinal());
    choose(editor, R.id.audio_encoder_spinner, AudioEncoder.AAC.ordinal());
    text(editor, R.id.max_duration_edit_text, "2m");
    // The file from the file picker.
    host.tap("...");
    host.top().setResult(Activity.RESULT_OK, new Intent().putExtra("selectedFile", "/sdcard/talk-{1+1}.m4a"));
    host.top().finish();
    host.settle();
    AudioRecordAction audio = (AudioRecordAction) saveAndReload(host, editor);
    assertEquals("/sdcard/talk-{1+1}.m4a", audio.getPath());
    // "2m" is stored as 120000 ms.
    assertEquals(120000L, audio.getMaxDuration());

    await(host, run(host, audio));
    assertTrue(ShadowToast.showedToast("went on"));
    // The flow goes on at once while the recording continues in the background.
    assertTrue(AudioRecordAction.isRecording());
    ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(AudioRecordAction.class, "recorder"));
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
    assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
    // The sampling rate of 44100 is not set in the editor.
    assertEquals(44100, recorder.getAudioSamplingRate());
    // The placeholder in the path is expanded only when recording starts, so {1+1} becomes 2.
    assertEquals("/sdcard/talk-2.m4a", recorder.getOutputPath());
    assertEquals(120000, recorder.getMaxDuration());

    int id = audio.getDisplayText().hashCode();
    NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification's id is the display text's hash code, and its intent stops and releases the
    // recorder.
    shadowOf(notifications).getNotification(id).contentIntent.send();
    host.settle();
    assertFalse(AudioRecordAction.isRecording());
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    assertEquals(null, shadowOf(notifications).getNotification(id));
  }

  @Test
  public void recordingVideoRecordsWithTheChosenCameraUntilTapped() throws Exception {
    // The phone has a back and a front camera; the front one records in low or high quality.
    for (int i = 0; i < 2; i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = i;
      ShadowCamera.addCameraInfo(i, info);
    }
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
        ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1920, 1080, 3, 96000, 44100, 2));
    ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_LOW,
        ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_LOW, 2, 2, 64000, 15, 176, 144, 3, 12000, 8000, 1));
    ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH,
        ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 1280, 720, 3, 96000, 44100, 2));
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, ActionStartRecordingVideo.class);
    // Position 1 of each spinner selects camera 1 and QUALITY_HIGH, as the assertions below
    // confirm.
    choose(editor, R.id.camera_spinner, 1);
    choose(editor, R.id.quality_level_spinner, 1);
    // "10m" is stored as 600000 ms.
    text(editor, R.id.max_duration_edit_text, "10m");
    text(editor, R.id.file_path_edit_text, "/sdcard/clip-{1+1}.mp4");
    ActionStartRecordingVideo video = (ActionStartRecordingVideo) saveAndReload(host, editor);
    assertEquals(1, video.getCamera());
    assertEquals(CamcorderProfile.QUALITY_HIGH, video.getQualityLevel());
    assertEquals(600000L, video.getMaxDuration());

    await(host, run(host, video));
    assertTrue(ShadowToast.showedToast("went on"));
    // The action opens a recording screen, and recording begins once its surface exists. The test
    // fires the surface callbacks itself.
    VideoRecorderActivity screen = (VideoRecorderActivity) host.top();
    SurfaceView surface = (SurfaceView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(surface.getHolder());
    }
    ShadowMediaRecorder recorder = shadowOf(ActionStartRecordingVideo.getRecorder());
    Camera camera = ActionStartRecordingVideo.getCameraInstance();
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertEquals(camera, recorder.getCamera());
    // The width of 1280 comes from camera 1's high profile, not camera 0's 1920, which shows the
    // chosen camera's profile is used.
    assertEquals(1280, recorder.getVideoWidth());
    assertEquals("/sdcard/clip-2.mp4", recorder.getOutputPath());
    assertEquals(600000, recorder.getMaxDuration());

    // A touch on the surface stops the recording, releases recorder and camera, and closes the
    // screen.
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    host.settle();
    assertFalse(ActionStartRecordingVideo.isRecording());
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    assertTrue(shadowOf(camera).isReleased());
    assertFalse(host.top() instanceof VideoRecorderActivity);
  }

  @Test
  public void speechOutputSpeaksTheTextUntilItsNotificationStopsIt() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, SpeechOutputAction.class);
    text(editor, R.id.text_edit_text, "say {1+2}");
    text(editor, R.id.language_edit_text, "de-CH");
    text(editor, R.id.pitch_edit_text, "1.5");
    Action speech = saveAndReload(host, editor);
    // The pitch is written into the action's XML as 1.5.
    assertTrue(xml(host, speech).contains("<pitch>1.5</pitch>"));

    Flow flow = run(host, speech);
    TextToSpeech tts = SpeechManager.instance.getTts();
    // The engine only speaks after its init listener reports SUCCESS.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // The engine speaks until the stop intent of the notification reaches the service.
    int id = speech.getDisplayText().hashCode();
    NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // await cannot be used here because the flow does not end while speaking. Tasks are run one by
    // one, at most 100, until the stop notification appears.
    for (int i = 0; i < 100 && shadowOf(notifications).getNotification(id) == null; i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    assertEquals("say 3", shadowOf(tts).getLastSpokenText());
    // The language text "de-CH" is parsed into language "de" and country "CH".
    assertEquals(new Locale("de", "CH"), shadowOf(tts).getCurrentLanguage());
    assertFalse(ShadowToast.showedToast("went on"));
    // The stop is delivered by starting the service with the intent saved in the notification's
    // PendingIntent. That ends the speech, lets the flow go on and cancels the notification.
    host.startService(shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent());
    await(host, flow);
    assertTrue(shadowOf(tts).isStopped());
    assertTrue(shadowOf(tts).isShutdown());
    assertTrue(ShadowToast.showedToast("went on"));
    assertEquals(null, shadowOf(notifications).getNotification(id));
  }

  @Test
  public void doNothingPassesStraightOnAndStaysInItsFlow() throws Exception {
    AppHost host = AppHost.launchReady();
    // Running the special action creates its flow. Going back and stopping the service makes
    // getFlow return the flow as loaded again.
    String name = run(host, host.service().getSpecialAction()).getDisplayText();
    host.back();
    host.stopService();
    Flow flow = host.service().getFlow(name);
    ActionNode first = (ActionNode) ((Connection) flow.getStartContainer().getLinks().get(0)).getTarget();
    // After the reload, the first node holds the very instance the service returns as its special
    // action.
    assertTrue(first.getAction() == host.service().getSpecialAction());
    open(host, new Intent(host.app, FlowActivity.class).putExtra("flow.name", name));
    // Executing the reloaded flow from its editor still passes straight on to the toast.
    host.tap("Execute");
    await(host, flow);
    assertTrue(ShadowToast.showedToast("went on"));
  }

  @Test
  public void theEditorsExecuteRunsTheActionOnceAndShowsSuccessOrTheError() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, NotificationScreenAction.class);
    text(editor, R.id.text_edit_text, "once");
    // The editor's Execute runs the unsaved action once, showing its own toast and then the
    // success message.
    host.tap("Execute");
    assertTrue(ShadowToast.showedToast("once"));
    assertTrue(ShadowToast.showedToast("The action was executed"));

    host.tap("Cancel");
    // The second Execute fails while the first recording runs, and the toast adds the
    // already_recording_audio string to "The action failed: ".
    edit(host, AudioRecordAction.class);
    host.tap("Execute");
    assertTrue(AudioRecordAction.isRecording());
    host.tap("Execute");
    assertEquals("The action failed: " + host.app.getString(R.string.already_recording_audio), ShadowToast.getTextOfLatestToast());
    // The stop-recording intent sent straight to the service ends the recording, so no recording
    // stays active after the test.
    host.startService(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.STOP_RECORDING_AUDIO").setClass(host.app, ActionManagerService.class));
    assertFalse(AudioRecordAction.isRecording());
  }

  @Test
  public void vibratePlaysEachPattern() throws Exception {
    AppHost host = AppHost.launchReady();
    ActionActivity editor = edit(host, VibrateAction.class);
    ShadowVibrator vibrator = shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE));
    Set<String> patterns = new HashSet<>();
    // Each spinner selection vibrates its pattern as a preview. Eight positions give eight
    // distinct patterns.
    for (int i = 7; i >= 0; i--) {
      choose(editor, R.id.vibrate_pattern_spinner, i);
      patterns.add(Arrays.toString(vibrator.getPattern()));
    }
    assertEquals(8, patterns.size());
    choose(editor, R.id.vibrate_pattern_spinner, 2);
    VibrateAction vibrate = (VibrateAction) saveAndReload(host, editor);
    // Position 2 is saved as "vibrate_pattern_3".
    assertEquals("vibrate_pattern_3", vibrate.getVibratePattern());
    // Three seconds of looper time let the last preview end, so the vibration checked below comes
    // from the run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(vibrator.isVibrating());
    await(host, run(host, vibrate));
    assertTrue(vibrator.isVibrating());
    // Running the action vibrates pattern 3, recorded as [0, 2000].
    assertEquals("[0, 2000]", Arrays.toString(vibrator.getPattern()));
    assertTrue(ShadowToast.showedToast("went on"));
  }

  // ---- helpers

  /** Opens the editor of a new action of the type, as the flow editor's New does. */
  static ActionActivity edit(AppHost host, Class<? extends Action> type) {
    // The "Actions" flow is created on the first call only, giving the flow editor a flow to open.
    // Later calls reuse it.
    if (host.service().getFlow("Actions") == null) {
      Flow flow = new Flow();
      flow.setDisplayText("Actions");
      host.service().addFlow(flow);
    }
    // The flow editor is opened first so the action editor starts from it. The action editor is
    // told the class name of the type to preselect.
    open(host, new Intent(host.app, FlowActivity.class).putExtra("flow.name", "Actions"));
    open(host, new Intent(host.app, ActionActivity.class).putExtra("preselectedActionType", type.getName()));
    return host.top(ActionActivity.class);
  }

  /** The top activity starts the intent for a result, as the flow editor starts the action editor. */
  static void open(AppHost host, Intent intent) {
    // The result comes back to the activity that is on top when this is called.
    host.top().startActivityForResult(intent, FlowListActivity.REQUEST_FLOW_IMPORT);
    // Settling lets the started activity come to the top before the caller reads host.top().
    host.settle();
  }

  static void choose(ActionActivity editor, int id, int position) {
    ((Spinner) editor.findViewById(id)).setSelection(position);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Waits until the background task of the sound action with the id has started its player. */
  static MediaPlayer playing(AppHost host, int id) {
    // The completion listener is the last thing that the task sets.
    host.settleUntil(() -> SoundAction.players.get(id) != null
        && shadowOf((MediaPlayer) SoundAction.players.get(id)).getOnCompletionListener() != null);
    host.settle();
    MediaPlayer player = (MediaPlayer) SoundAction.players.get(id);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    return player;
  }

  /**
   * Passing null to get works only for static fields, so this reads class-level state such as
   * AudioRecordAction's recorder.
   */
  static Object field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static void text(ActionActivity editor, int id, String text) {
    ((EditText) editor.findViewById(id)).setText(text);
  }

  /**
   * The action's XML, behind an UTF-8 declaration, is the form in which saved, re-saved and
   * reloaded actions are compared.
   */
  static String xml(AppHost host, Action action) throws Exception {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter out = new StringWriter();
    serializer.setOutput(out);
    serializer.startDocument("UTF-8", true);
    action.writeXml(host.service(), serializer);
    serializer.endDocument();
    return out.toString();
  }

  /**
   * Saves the edited action, opens it again in its editor and saves it unchanged, then restarts the
   * service: the action loaded from flows.xml writes the same XML as the saved one.
   */
  static Action saveAndReload(AppHost host, ActionActivity editor) throws Exception {
    // The editor's name field holds the name under which Save stores the action.
    String name = ((EditText) editor.findViewById(R.id.name_edit_text)).getText().toString();
    host.tap("Save");
    Action saved = host.service().getAction(name);
    assertNotNull(name, saved);
    String before = xml(host, saved);
    // The saved action is opened by its name and saved again without changes.
    open(host, new Intent(host.app, ActionActivity.class).putExtra("action.name", name));
    host.tap("Save");
    assertEquals(before, xml(host, host.service().getAction(name)));
    // After stopService, host.service() gives a service whose actions are loaded again, so
    // getAction returns a newly loaded object.
    host.stopService();
    Action loaded = host.service().getAction(name);
    assertNotNull(name, loaded);
    assertEquals(before, xml(host, loaded));
    return loaded;
  }

  static Flow run(AppHost host, Action action) {
    // The default follow-up toast "went on" is what most tests look for to know the flow passed
    // the action.
    return run(host, action, "went on");
  }

  /** Runs a flow of the action, then a toast of the text, with the flow editor's Execute. */
  static Flow run(AppHost host, Action action, String toast) {
    // The flow is named "Run " plus the action's display text, and the flow editor is opened by
    // that name.
    Flow flow = flow(host, action, toast);
    open(host, new Intent(host.app, FlowActivity.class).putExtra("flow.name", flow.getDisplayText()));
    host.tap("Execute");
    return flow;
  }

  /** Adds a flow that runs the action, then shows a toast of the text. */
  static Flow flow(AppHost host, Action action, String toast) {
    // A new toast action named "toast " plus the text is added on every call.
    NotificationScreenAction then = new NotificationScreenAction();
    then.setText(toast);
    then.setDisplayText("toast " + toast);
    host.service().addAction(then);
    // The action is added only if no action of that name exists, because editor-saved actions are
    // already registered.
    if (host.service().getAction(action.getDisplayText()) == null) {
      host.service().addAction(action);
    }
    Flow flow = new Flow();
    flow.setDisplayText("Run " + action.getDisplayText());
    // The start container links to the action's node, which links to the toast's node, making a
    // two-step chain.
    ActionNode first = new ActionNode(flow, action);
    flow.getStartContainer().addLink(link(first));
    first.addLink(link(new ActionNode(flow, then)));
    host.service().addFlow(flow);
    return flow;
  }

  static Connection link(Node to) {
    // A normal connection that leaves its source at the south side and enters the target at the
    // north side.
    return new Connection(to, ConnectionType.NORMAL, Direction.SOUTH, Direction.NORTH);
  }

  /** Runs what the app posted, and what its threads post, until the flow has ended. */
  static void await(AppHost host, Flow flow) {
    // A flow's execution list empties once every run of it has ended, including runs held by
    // dialogs, speech or sleep.
    host.settleUntil(() -> flow.getExecutions().isEmpty());
  }
}
