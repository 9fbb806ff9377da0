/*
 * Hands the app intents the way the system delivers them: an NFC tag, shared text and streams, a
 * viewed license file, device-admin broadcasts, a brightness request and the flashlight screen.
 * Each test builds its own AppHost. launchReady is used where the flow list and service must be
 * ready, and a bare host elsewhere. Outcomes are read from toasts, written files, preferences,
 * AppHost.outside (intents that left the app) and screens finishing.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

  @Test
  public void anNfcTagGoesToTheServiceWhichHasNoTriggerForIt() {
    AppHost host = AppHost.launchReady();
    // The intent names no component, so AppHost resolves it through the package manager. After
    // settle the NFC screen is no longer on top, and the service answers with a toast because no
    // flow has a trigger for this tag.
    host.startActivity(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
        Uri.parse("ch.talnofen.pgam.androidautomagic://tag?id=04A2B1")), null, -1);
    host.settle();
    assertFalse(host.top() instanceof NFCReceiverActivity);
    assertEquals("There is no NFC tag trigger for this tag", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sharedTextIsSavedInAPickedFolderAndSentOn() throws Exception {
    AppHost host = AppHost.launchReady();
    File folder = new File(Environment.getExternalStorageDirectory(), "Shared");
    assertTrue(folder.mkdirs());
    host.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"), null, -1);
    Activity screen = host.top();
    assertTrue(screen instanceof ReceiveDataActivity);
    // "..." starts the file picker for a result. The settle inside tap records the share screen as
    // its caller, so OK hands the chosen folder back to it.
    host.tap("...");
    assertTrue(host.top() instanceof FilePickerActivity);
    host.tap("Shared");
    host.tap("OK");
    // The chosen folder is shown as the text that follows the "Folder" label.
    assertEquals(folder.getPath(), host.texts().get(host.texts().indexOf("Folder") + 1));
    host.tap("Save");
    // Saving ends with the screen finishing; settleUntil polls for up to 60 s.
    host.settleUntil(screen::isFinishing);
    assertEquals("hello", IoUtils.readText(new File(folder, "text.txt"), "UTF-8"));
    // The first intent sent out carries the real send intent in EXTRA_INTENT, and its stream is
    // the saved text.txt.
    Intent send = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Uri.fromFile(new File(folder, "text.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    // The picked folder is remembered for the next share.
    assertEquals(folder.getPath(), PreferenceManager.getDefaultSharedPreferences(host.app).getString("last_used_directory", null));
  }

  @Test
  public void aSharedStreamKeepsItsNameAndIsSentOnlyWhenAsked() throws Exception {
    AppHost host = new AppHost();
    host.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain"), null, -1);
    // Sending neither text nor stream shows this message, and after OK the Save button stays
    // disabled.
    assertTrue(host.texts().contains("No data was received to save"));
    host.tap("OK");
    assertFalse(host.top().findViewById(R.id.save_button).isEnabled());

    Uri stream = Uri.parse("content://mail/attachments/report.csv");
    shadowOf(host.app.getContentResolver()).registerInputStream(stream, new ByteArrayInputStream("a,b".getBytes()));
    // A stream wins over EXTRA_TEXT, and the saved file keeps the last path segment, report.csv,
    // in the storage root, because this fresh host has no remembered folder.
    host.startActivity(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, stream)
        .putExtra(Intent.EXTRA_TEXT, "ignored"), null, -1);
    Activity screen = host.top();
    // This tap toggles the mail option; the empty outside list then shows that no intent left the
    // app.
    host.tap("Attach to mail");
    host.tap("Save");
    host.settleUntil(screen::isFinishing);
    assertEquals("a,b", IoUtils.readText(new File(Environment.getExternalStorageDirectory(), "report.csv"), "UTF-8"));
    assertTrue(host.outside.isEmpty());
  }

  @Test
  public void aLicenseFileIsCopiedToTheDataFolder() throws Exception {
    AppHost host = AppHost.launchReady();
    Uri license = Uri.parse("content://downloads/my.license");
    shadowOf(host.app.getContentResolver()).registerInputStream(license, new ByteArrayInputStream("key".getBytes()));
    // A viewed content URI is copied to license.license in the service's files, and the flow list
    // stays on top.
    host.startActivity(new Intent(Intent.ACTION_VIEW, license), null, -1);
    host.settle();
    assertEquals("License imported", ShadowToast.getTextOfLatestToast());
    assertEquals("key", IoUtils.readText(ActionManagerService.getFile("license.license"), "UTF-8"));
    assertTrue(host.top() instanceof FlowListActivity);
  }

  @Test
  public void theDeviceAdminReceiverTellsItsState() {
    AppHost host = new AppHost();
    ComponentName admin = new ComponentName(host.app, AutomagicDeviceAdminReceiver.class);
    // Each broadcast names the receiver explicitly and is delivered by idling the main looper; no
    // activity is involved, so settle is not needed.
    host.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Device administrator enabled", ShadowToast.getTextOfLatestToast());
    host.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Device administrator disabled", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theBrightnessScreenSetsTheWindowAndCloses() {
    AppHost host = new AppHost();
    // 51 becomes a window brightness of 0.2, that is 51/255.
    host.startActivity(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.SCREEN_BRIGHTNESS").putExtra("brightness", 51), null, -1);
    Activity screen = host.top();
    assertTrue(screen instanceof ScreenBrightnessActivity);
    assertEquals(0.2f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
    // After 5 s of looper time the screen has closed itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void theFlashlightLightsUntilTheServiceTurnsItOff() {
    AppHost host = AppHost.launchReady();
    host.startActivity(new Intent(host.app, FlashlightActivity.class), null, -1);
    Activity screen = host.top();
    // Android creates the preview surface; the phone's camera has a torch.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    // Read by reflection from the activity's static field; torch support is added before
    // surfaceChanged so the activity can pick torch mode there.
    Camera camera = ReflectionHelpers.getStaticField(FlashlightActivity.class, "camera");
    Camera.Parameters parameters = camera.getParameters();
    shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
    camera.setParameters(parameters);
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceChanged(holder, 0, 480, 800);
    }
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

    // Naming ActionManagerService makes AppHost deliver the intent through startCommand instead of
    // sending it out. The camera release and the finishing screen are checked at once, with no
    // settle.
    host.startService(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TURN_FLASHLIGHT_OFF")
        .setClass(host.app, ActionManagerService.class));
    assertTrue(shadowOf(camera).isReleased());
    assertTrue(screen.isFinishing());
  }
}
