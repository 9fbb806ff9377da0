package ch.talnofen.pgam.androidautomagic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.action.AudioRecordAction;
import ch.talnofen.pgam.androidautomagic.action.SoundAction;
import ch.talnofen.pgam.androidautomagic.action.SoundType;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Flow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The service's own intents, its start after booting, its foreground notification and its start and stop. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends EngineFixture {

  static final String ACTIONS = "ch.talnofen.pgam.androidautomagic.intent.action.";

  void send(String action) {
    host.startService(new Intent(ACTIONS + action).setClass(host.app, ActionManagerService.class));
    host.settle();
  }

  /** Taps the notification that the app showed with the given action, as the status bar delivers its intent. */
  void tapNotification(String action) {
    for (Notification notification : notifications()) {
      Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
      if ((ACTIONS + action).equals(intent.getAction())) {
        host.startService(intent);
        host.settle();
        return;
      }
    }
    throw new AssertionError("no notification for " + action);
  }

  @Test
  public void serviceIntentsStopWhatFlowsStarted() {
    Flow recording = flow("record", shortcut("record"));
    AudioRecordAction record = new AudioRecordAction();
    record.setPath(ActionManagerService.getFile("memo.m4a").getPath());
    link(recording.getStartContainer(), ConnectionType.NORMAL, action(recording, record, "memo"));
    service.setFlowEnabled(recording, true);
    fire("record");
    assertTrue(AudioRecordAction.isRecording());
    tapNotification("STOP_RECORDING_AUDIO");
    assertFalse(AudioRecordAction.isRecording());

    Uri tone = Uri.parse("content://media/internal/audio/media/1");
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
    List<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    Flow sounding = flow("sound", shortcut("sound"));
    SoundAction sound = new SoundAction();
    sound.setRingtoneUri(tone);
    sound.setShowStopNotification(true);
    sound.setSoundType(SoundType.NOTIFICATION);
    ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    link(sounding.getStartContainer(), ConnectionType.NORMAL, action(sounding, sound, "tone"));
    service.setFlowEnabled(sounding, true);
    fire("sound");
    // The player starts on a background thread.
    host.settleUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
    tapNotification("STOP_ACTION_SOUND");
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

    // Nothing in the program has started speech that lasts (the host's engine speaks at once) or
    // locked the orientation; these two are taken without a fault.
    for (String action : new String[] {"STOP_ACTION_SPEECH_OUTPUT", "RESET_SCREEN_ORIENTATION"}) {
      send(action);
    }
    assertTrue(service.isInitialised());
  }

  @Test
  public void bootAndMountedStartTheServiceUnlessTheUserStoppedItOrTurnedItOff() {
    host.stopService();
    AppHost phone = new AppHost();
    phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    phone.settle();
    ActionManagerService started = ActionManagerServiceHolder.instance.getService();
    assertNotNull(started);
    assertTrue(started.isInitialised());
    assertEquals(4, started.getFlows().size());

    phone.stopService();
    PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("start_after_booting", false).commit();
    phone.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
    phone.settle();
    assertNull(ActionManagerServiceHolder.instance.getService());

    PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("start_after_booting", true)
        .putBoolean("stopped_by_user", true).commit();
    phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    phone.settle();
    assertNull(ActionManagerServiceHolder.instance.getService());
  }

  @Test
  public void foregroundNotificationFollowsItsPreference() {
    Notification running = shadowOf(service).getLastForegroundNotification();
    assertEquals("The service is running", shadowOf(running).getContentText().toString());

    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("foreground_service", false).commit();
    assertTrue(shadowOf(service).isForegroundStopped());
    PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("foreground_service", true).commit();
    assertFalse(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void menuStopsAndStartsTheService() {
    host.tap("Stop service");
    assertNull(ActionManagerServiceHolder.instance.getService());
    assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("stopped_by_user", false));

    host.tap("Start service");
    ActionManagerService again = ActionManagerServiceHolder.instance.getService();
    assertTrue(again.isInitialised());
    assertTrue(host.texts().contains("Gleeo: weekly backup"));
  }

  @Test
  public void triggerIntentsThatNoTriggerTakesFallBack() {
    host.startService(new Intent(SHORTCUT).setClass(host.app, ActionManagerService.class).putExtra("name", "nobody"));
    assertEquals("There is no shortcut trigger with this name", ShadowToast.getTextOfLatestToast());

    host.startService(new Intent(ACTIONS + "TRIGGER_NOTIFICATION_STATUS_BAR").setClass(host.app, ActionManagerService.class)
        .putExtra("flow.name", "Gleeo: weekly backup"));
    host.settle();
    assertEquals("Gleeo: weekly backup", host.top(FlowActivity.class).getIntent().getStringExtra("flow.name"));
  }
}
