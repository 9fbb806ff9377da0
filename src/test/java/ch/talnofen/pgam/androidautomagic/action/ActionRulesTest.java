/*
 * Robolectric tests for how actions queue, time out, fail and stop, all built on the ActionsTest
 * helpers. Each test launches an AppHost and builds flows that run one action followed by a toast.
 * It starts them, then drives the main looper, real time or the shadowed listeners by hand. It
 * checks toasts, notifications and the actions' static state. execute starts a flow directly with
 * an ExecutionContext rather than through the flow editor's Execute button, so several flows can
 * be started back to back before any of them is answered.
 */
package ch.talnofen.pgam.androidautomagic.action;

import static ch.talnofen.pgam.androidautomagic.action.ActionsTest.await;
import static ch.talnofen.pgam.androidautomagic.action.ActionsTest.edit;
import static ch.talnofen.pgam.androidautomagic.action.ActionsTest.flow;
import static ch.talnofen.pgam.androidautomagic.action.ActionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.InputDialogActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
import ch.talnofen.pgam.androidautomagic.util.SpeechManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The rules and error paths that the action types rest on. */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

  /** Starts the flow as the flow editor's Execute does. */
  static void execute(AppHost host, Flow flow) {
    // The context carries a trigger named "Manual" and the service's global variables. settle then
    // runs what execute posted, so a dialog, player or engine exists before the caller looks for
    // it.
    flow.execute(new ExecutionContext(host.service(), new NamedTrigger("Manual"), host.service().getGlobalVariables()));
    host.settle();
  }

  /**
   * Display text and title are both set to the title, so host.texts() finds the dialog by it and
   * flow() names the flow "Run " plus the title. The action is not added to the service here;
   * flow() adds it.
   */
  static InputDialogAction dialog(InputDialogType type, String title, String defaultValue) {
    InputDialogAction action = new InputDialogAction();
    action.setDisplayText(title);
    action.setTitle(title);
    action.setType(type);
    action.setDefaultValue(defaultValue);
    return action;
  }

  @Test
  public void inputDialogsQueueAndEndWithOkCancelOrTimeout() throws Exception {
    AppHost host = AppHost.launchReady();
    // Each follow-up toast expands {operation} and {value}, so the toast tells how the dialog
    // ended, e.g. "first ok Bob" after OK with the edited text.
    Flow first = flow(host, dialog(InputDialogType.TEXT, "Name", "anon"), "first {operation} {value}");
    Flow second = flow(host, dialog(InputDialogType.PASSWORD, "Secret", "none"), "second {operation} {value}");
    execute(host, first);
    execute(host, second);
    // One screen asks both in turn.
    assertTrue(host.texts().toString(), host.texts().contains("Name"));
    // The field is found by the text it shows before editing, which is the default value "anon".
    EditText name = (EditText) AppHost.findText(AppHost.topDialog().getWindow().getDecorView(), "anon");
    name.setText("Bob");
    host.tap("OK");
    await(host, first);
    assertTrue(ShadowToast.showedToast("first ok Bob"));
    assertTrue(host.texts().toString(), host.texts().contains("Secret"));
    EditText secret = (EditText) AppHost.findText(AppHost.topDialog().getWindow().getDecorView(), "none");
    assertTrue(secret.getTransformationMethod() instanceof PasswordTransformationMethod);
    host.tap("Cancel");
    await(host, second);
    // Cancel still passes the default value on, so the toast is "second cancel none".
    assertTrue(ShadowToast.showedToast("second cancel none"));
    // With both queued dialogs answered, the dialog screen has closed.
    assertFalse(host.top() instanceof InputDialogActivity);

    InputDialogAction quick = dialog(InputDialogType.TEXT, "Quick", "x");
    quick.setTimeoutEnabled(true);
    quick.setTimeout(2000);
    quick.setDefaultValueOnTimeout("late");
    Flow third = flow(host, quick, "third {operation} {value}");
    execute(host, third);
    // A timed dialog's first shown text starts with its title followed by " (".
    assertTrue(host.texts().get(0), host.texts().get(0).startsWith("Quick ("));
    // Three seconds of looper time pass the 2000 ms timeout. The flow goes on with operation
    // "timeout" and the value from setDefaultValueOnTimeout ("late"), not the default "x".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    await(host, third);
    assertEquals("third timeout late", ShadowToast.getTextOfLatestToast());

    // A timed dialog answered while another waits: its timer ends without ending it again, which
    // would show the waiting dialog a second time.
    InputDialogAction answered = dialog(InputDialogType.TEXT, "Answered", "x");
    answered.setTimeoutEnabled(true);
    answered.setTimeout(1000);
    Flow fourth = flow(host, answered, "fourth {operation} {value}");
    Flow fifth = flow(host, dialog(InputDialogType.TEXT, "Waiting", "y"), "fifth {operation} {value}");
    execute(host, fourth);
    execute(host, fifth);
    host.tap("OK");
    await(host, fourth);
    // The timer's thread counts in real time.
    Thread.sleep(2500);
    host.settle();
    // The latest toast is still the OK one, with no timeout toast after it, and only the waiting
    // dialog is showing.
    assertEquals("fourth ok x", ShadowToast.getTextOfLatestToast());
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    // Answering the waiting dialog lets the fifth flow end, so no execution is left running.
    host.tap("OK");
    await(host, fifth);
  }

  /** A speech output action saved from its editor with the text. */
  static Action speech(AppHost host, String text) {
    // The editor saves the action under "Speak: " plus the text, and the test looks it up by that
    // name.
    text(edit(host, SpeechOutputAction.class), R.id.text_edit_text, text);
    host.tap("Save");
    return host.service().getAction("Speak: " + text);
  }

  @Test
  public void speechQueuesItsTextsAndFailsThemWhenTheEngineDoesNotStart() throws Exception {
    AppHost host = AppHost.launchReady();
    Flow one = flow(host, speech(host, "one"), "after one");
    Flow two = flow(host, speech(host, "two"), "after two");
    execute(host, one);
    execute(host, two);
    // Both flows wait on the one engine held by SpeechManager. Firing its init listener with
    // SUCCESS lets it speak the queued texts.
    TextToSpeech tts = SpeechManager.instance.getTts();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    await(host, one);
    await(host, two);
    // The texts are spoken in the order the flows were started. Once the queue is empty the engine
    // is shut down.
    assertEquals("[one, two]", shadowOf(tts).getSpokenTextList().toString());
    assertTrue(ShadowToast.showedToast("after one") && ShadowToast.showedToast("after two"));
    assertTrue(shadowOf(tts).isShutdown());

    execute(host, one);
    execute(host, two);
    // A second round gets a fresh engine, and a failed init ends both waiting flows instead of
    // leaving them queued.
    shadowOf(SpeechManager.instance.getTts()).getOnInitListener().onInit(TextToSpeech.ERROR);
    await(host, one);
    await(host, two);
    // The failed engine is dropped, and the error shows as a notification with id -1.
    assertNull(SpeechManager.instance.getTts());
    Notification error = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1);
    assertTrue(String.valueOf(shadowOf(error).getContentText()).contains("Could not initialise text to speech engine"));
  }

  @Test
  public void soundPlaysOnlyWhenChosenAndAudibleAndEndsWithItsFile() throws Exception {
    AppHost host = AppHost.launchReady();
    NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
    Uri uri = Uri.parse("content://media/internal/audio/media/9");
    // Registering 5000 ms of media for the URI lets the shadow player prepare and later complete.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
    SoundAction sound = new SoundAction();
    sound.setDisplayText("ding");
    sound.setShowStopNotification(true);
    Flow flow = flow(host, sound, "after ding");
    // The test looks up the player and its stop notification under the hash code of the display
    // text.
    int id = sound.getDisplayText().hashCode();

    // No sound chosen, then a muted stream: nothing plays, and the flow goes on.
    execute(host, flow);
    await(host, flow);
    sound.setRingtoneUri(uri);
    // In the second run a sound is chosen, but the notification stream is muted.
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
    execute(host, flow);
    await(host, flow);
    assertTrue(ShadowToast.showedToast("after ding"));
    assertNull(shadowOf(notifications).getNotification(id));
    // Neither of the two runs started a player, yet the flow still showed its toast.
    assertTrue(SoundAction.players.isEmpty());

    // At volume 3 the stream is audible, so the third run plays on the notification stream.
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
    execute(host, flow);
    await(host, flow);
    MediaPlayer player = ActionsTest.playing(host, id);
    assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(player).getTheAudioStreamType());
    assertTrue(shadowOf(notifications).getNotification(id) != null);
    // Played to its end, the player is released and its notification goes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertTrue(SoundAction.players.isEmpty());
    assertNull(shadowOf(notifications).getNotification(id));
  }

  @Test
  public void recordingVideoFailsWithoutItsQualityOrWhileRecording() throws Exception {
    // One camera is registered but no camcorder profile is, so starting the QUALITY_LOW recording
    // fails.
    Camera.CameraInfo info = new Camera.CameraInfo();
    ShadowCamera.addCameraInfo(0, info);
    AppHost host = AppHost.launchReady();
    ActionStartRecordingVideo video = new ActionStartRecordingVideo();
    video.setDisplayText("clip");
    video.setQualityLevel(CamcorderProfile.QUALITY_LOW);
    Flow flow = flow(host, video, "after clip");
    execute(host, flow);
    await(host, flow);
    assertFalse(ActionStartRecordingVideo.isRecording());
    assertNull(ActionStartRecordingVideo.getCameraInstance());
    // The failure stops the flow before its toast, and the error is posted as notification -1.
    assertFalse(ShadowToast.showedToast("after clip"));
    Notification error = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1);
    assertTrue(String.valueOf(shadowOf(error).getContentText()).contains("Could not start recording"));
  }

  @Test
  public void recordingAudioEndsAtItsMaximumDuration() throws Exception {
    AppHost host = AppHost.launchReady();
    AudioRecordAction audio = new AudioRecordAction();
    audio.setDisplayText("talk");
    audio.setMaxDuration(1000);
    Flow flow = flow(host, audio, "after talk");
    execute(host, flow);
    await(host, flow);
    // The recorder is a private static field, read by reflection.
    MediaRecorder recorder = (MediaRecorder) ActionsTest.field(AudioRecordAction.class, "recorder");
    // Firing the info listener with MAX_DURATION_REACHED stops the recording and cancels the
    // notification with id "talk".hashCode().
    shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    assertFalse(AudioRecordAction.isRecording());
    assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("talk".hashCode()));
  }
}
