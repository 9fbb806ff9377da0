package ch.talnofen.pgam.androidautomagic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import ch.talnofen.pbtm.androidtimerecorder.RecordingActivity;
import ch.talnofen.pbtm.androidtimerecorder.TimeRecorderProvider;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.LocalBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric, and no more: it launches activities as the
 * launcher and the app start them (with their back stack and results), creates the real
 * ActionManagerService when the app starts or binds it and hands its binder over, starts the
 * services that the app starts, and takes the user's taps by the text shown.
 */
public class AppHost {

  /**
   * The same Application the test runner built; every shadow below refers to it.
   */
  public final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<ActionManagerService> serviceController;
  /**
   * Pre-incremented, so the first start id is 1, as Android numbers them.
   */
  private int startId;

  /** The back stack, the top last. */
  private final List<Entry> stack = new ArrayList<>();
  /** Intents the app sent out of itself (a mail app, a browser, a chooser, ...). */
  public final List<Intent> outside = new ArrayList<>();

  /**
   * A requestCode below 0 means no result is delivered to the caller when the activity finishes.
   */
  private static final class Entry {
    final ActivityController<? extends Activity> controller;
    final Activity caller;
    final Intent intent;
    final int requestCode;

    Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
      this.controller = controller;
      this.caller = caller;
      this.intent = intent;
      this.requestCode = requestCode;
    }
  }

  public AppHost() {
    // A phone with its storage mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Android creates the service when it is first bound; here the binder creates it when the app
    // first asks for it, which the app does first thing in onServiceConnected.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActionManagerService.class),
        new LocalBinder(null) {
          @Override
          public ActionManagerService getService() {
            return service();
          }
        });
  }

  /** Starts the program as the phone's launcher does. */
  public static AppHost launch() {
    // No caller and -1, so the flow list delivers no result.
    AppHost host = new AppHost();
    host.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(host.app, FlowListActivity.class), null, -1);
    host.settle();
    return host;
  }

  /**
   * Starts the program, accepts the terms and closes the splash screen that a first run shows: the
   * flow list with the sample flows, and the service initialised.
   */
  public static AppHost launchReady() {
    AppHost host = launch();
    // Throws when no Accept button shows, so this works only on a first run with the terms dialog
    // open.
    host.tap("Accept");
    Dialog splash = topDialog();
    // A run without a splash screen goes on with nothing dismissed.
    if (splash != null) {
      splash.dismiss();
      host.settle();
    }
    return host;
  }

  /** The running service, created (onCreate) on first use. */
  public ActionManagerService service() {
    // Built at most once until stopService. Later calls return the same instance.
    if (serviceController == null) {
      serviceController = Robolectric.buildService(ActionManagerService.class).create();
    }
    return serviceController.get();
  }

  /** Destroys the service, as Android does when it is stopped. */
  public void stopService() {
    if (serviceController != null) {
      serviceController.destroy();
      // Cleared so that the next service() builds a new instance and runs onCreate again.
      serviceController = null;
    }
  }

  public Activity top() {
    // Null when the stack is empty, for example after the last activity finished.
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
  }

  @SuppressWarnings("unchecked")
  public <T extends Activity> T top(Class<T> type) {
    // Unchecked; a wrong type fails with ClassCastException at the caller's use, not here.
    return (T) top();
  }

  /** Hands an intent to the service as Android delivers a started service's intent. */
  public void startService(Intent intent) {
    ComponentName component = intent.getComponent();
    // Intents for any other service are recorded as outside and not run.
    if (component == null || !ActionManagerService.class.getName().equals(component.getClassName())) {
      outside.add(intent);
      return;
    }
    // Creates the service first, as Android calls onCreate before the first onStartCommand.
    service();
    serviceController.withIntent(intent).startCommand(0, ++startId);
  }

  /** Starts an activity for the given caller, or sends the intent outside when no app activity takes it. */
  public void startActivity(Intent intent, Activity caller, int requestCode) {
    ComponentName component = intent.getComponent();
    if (component == null) {
      // An implicit intent is resolved through the package manager. An activity of another package
      // still runs here if its class is on the classpath.
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      if (info != null && info.activityInfo != null) {
        component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
      }
    }
    Class<? extends Activity> type = null;
    if (component != null) {
      try {
        type = Class.forName(component.getClassName()).asSubclass(Activity.class);
      } catch (ClassNotFoundException | ClassCastException e) {
        // A missing class or a class that is not an Activity sends the intent outside.
        type = null;
      }
    }
    if (type == null) {
      outside.add(intent);
      return;
    }
    Activity top = top();
    // A single-top activity already on top gets onNewIntent instead of a second instance. This
    // request records no caller, so no result goes back for it.
    if (top != null && top.getClass() == type && isSingleTop(component, intent)) {
      stack.get(stack.size() - 1).controller.newIntent(intent);
      return;
    }
    if (top != null) {
      // Android's order: the old activity pauses, the new one is created and resumed, then the old
      // one stops.
      stack.get(stack.size() - 1).controller.pause();
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    stack.add(new Entry(controller, caller, intent, requestCode));
    // An activity that already finished is not stopped here, because finish later pauses, stops
    // and destroys it.
    if (top != null && !top.isFinishing()) {
      stack.get(stack.size() - 2).controller.stop();
    }
  }

  private boolean isSingleTop(ComponentName component, Intent intent) {
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
      return true;
    }
    try {
      // A failed lookup counts as the standard launch mode.
      return app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
    } catch (Exception e) {
      return false;
    }
  }

  /** Runs what the app posted and started until nothing is left. */
  public void settle() {
    // Capped at 100 rounds, so work that keeps reposting ends the loop without an error.
    for (int round = 0; round < 100; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean more = false;
      // A service that stopped itself once its clients unbound is destroyed, as Android does.
      if (serviceController != null && shadowOf(serviceController.get()).isStoppedBySelf()) {
        stopService();
        more = true;
      }
      Intent service;
      // Drained fully each round. Services started while handling them are taken in the same loop.
      while ((service = shadowOf(app).getNextStartedService()) != null) {
        startService(service);
        more = true;
      }
      ShadowActivity.IntentForResult started;
      while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
        // The caller is whatever activity is on top when the queue is drained.
        startActivity(started.intent, top(), started.requestCode);
        more = true;
      }
      // Walked from the top down, so removing entry i leaves the indexes still to visit unchanged.
      for (int i = stack.size() - 1; i >= 0; i--) {
        Entry entry = stack.get(i);
        Activity activity = entry.controller.get();
        if (activity.isFinishing()) {
          finish(i);
          more = true;
        }
      }
      if (!more) {
        return;
      }
    }
  }

  private void finish(int index) {
    Entry entry = stack.remove(index);
    Activity activity = entry.controller.get();
    // Taken after the removal: the entry was on top if its index now equals the size. For a stack
    // of 3, removing index 2 leaves size 2.
    boolean wasTop = index == stack.size();
    entry.controller.pause().stop().destroy();
    // A result goes back only for a request code of 0 or more and a caller that is not finishing
    // itself.
    if (entry.caller != null && entry.requestCode >= 0 && !entry.caller.isFinishing()) {
      ShadowActivity finished = shadowOf(activity);
      // The intent the caller started with is handed back, so the shadow can match the result to
      // that request.
      shadowOf(entry.caller).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
    }
    if (wasTop && !stack.isEmpty()) {
      Entry below = stack.get(stack.size() - 1);
      // An activity below that is finishing itself is not resumed; a later pass of settle removes
      // it.
      if (!below.controller.get().isFinishing()) {
        below.controller.restart().resume();
      }
    }
  }

  /** Presses Back on the top window. */
  public void back() {
    Dialog dialog = topDialog();
    if (dialog != null) {
      // A showing dialog takes Back before the activity under it.
      dialog.onBackPressed();
    } else if (top() != null) {
      top().onBackPressed();
    }
    settle();
  }

  /** The dialog on top, if one shows. */
  public static Dialog topDialog() {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    // Newest first. Dismissed dialogs stay in the list, hence the isShowing check.
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      if (dialogs.get(i).isShowing()) {
        return dialogs.get(i);
      }
    }
    return null;
  }

  /**
   * Taps what shows the given text: a button or row of the dialog on top, an item of an open popup
   * menu, a view or list row of the top activity, or else an item of its options menu. A text that
   * starts with "long:" is pressed long.
   */
  public void tap(String text) {
    // "long:" is five characters, so "long:Old" long-presses "Old".
    boolean longPress = text.startsWith("long:");
    String wanted = longPress ? text.substring(5) : text;
    Dialog dialog = topDialog();
    // Laid out first, so that a dialog's list holds its rows.
    boolean done = dialog != null && press(layout(dialog.getWindow().getDecorView(), true), wanted, longPress);
    if (!done) {
      PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
      MenuItem item = popup == null ? null : find(popup.getMenu(), wanted);
      // Popup items are tapped only when no dialog shows. The popup closes before its listener
      // runs, as on a device.
      if (item != null && dialog == null) {
        popup.dismiss();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        done = true;
      }
    }
    // While a dialog shows, nothing behind it is tapped, so a text found only under the dialog
    // fails.
    if (!done && dialog == null && top() != null) {
      done = press(layout(top().getWindow().getDecorView(), false), wanted, longPress);
      if (!done) {
        // A real menu, which finds the items of its submenus as Android's does.
        Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
        top().onCreateOptionsMenu(menu);
        top().onPrepareOptionsMenu(menu);
        MenuItem item = find(menu, wanted);
        if (item != null) {
          top().onOptionsItemSelected(item);
          done = true;
        }
      }
    }
    if (!done) {
      // The message lists the shown texts to help find a misspelt one.
      throw new AssertionError("nothing shows '" + text + "'; shown: " + texts());
    }
    settle();
  }

  private static MenuItem find(Menu menu, String text) {
    for (int i = 0; i < menu.size(); i++) {
      // Case is ignored. The search is depth-first, so an item is matched before the items of its
      // own submenu.
      if (text.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
        return menu.getItem(i);
      }
      MenuItem inSubMenu = menu.getItem(i).hasSubMenu() ? find(menu.getItem(i).getSubMenu(), text) : null;
      if (inSubMenu != null) {
        return inSubMenu;
      }
    }
    return null;
  }

  private static boolean press(View root, String text, boolean longPress) {
    TextView view = findText(root, text);
    if (view == null) {
      return false;
    }
    // Walks from the text view up to the window's root.
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      // A view with its own listener takes the press before the list that holds it.
      if (longPress ? v.isLongClickable() : v.isClickable()) {
        // A check box takes the click even with no listener (performClick then says false).
        return longPress ? v.performLongClick() : v.performClick() || true;
      }
      if (v.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        // The position comes from the row view, so the text may sit anywhere inside the row.
        int position = list.getPositionForView(v);
        long id = list.getItemIdAtPosition(position);
        if (longPress) {
          if (list.getOnItemLongClickListener() != null) {
            return list.getOnItemLongClickListener().onItemLongClick(list, v, position, id);
          }
          // With no long-click listener, the row's context menu opens, as Android does.
          return list.showContextMenuForChild(v);
        }
        return list.performItemClick(v, position, id);
      }
    }
    return false;
  }

  /** The shown view whose text is the given one (exactly, else ignoring case). */
  public static TextView findText(View root, String text) {
    List<TextView> all = new ArrayList<>();
    collect(root, all);
    for (TextView view : all) {
      // An exact match wins over an earlier loose one: "OK" finds an exact "OK" before an earlier
      // "ok ".
      if (text.equals(String.valueOf(view.getText()))) {
        return view;
      }
    }
    for (TextView view : all) {
      if (text.equalsIgnoreCase(String.valueOf(view.getText()).trim())) {
        return view;
      }
    }
    return null;
  }

  private static void collect(View view, List<TextView> out) {
    // Invisible and gone views are skipped together with all of their children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      out.add((TextView) view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }

  /** The texts shown on the top activity and on the dialog over it. */
  public List<String> texts() {
    List<String> texts = new ArrayList<>();
    List<TextView> views = new ArrayList<>();
    if (top() != null) {
      collect(layout(top().getWindow().getDecorView(), false), views);
    }
    Dialog dialog = topDialog();
    if (dialog != null) {
      collect(layout(dialog.getWindow().getDecorView(), true), views);
    }
    for (TextView view : views) {
      CharSequence text = view.getText();
      // Empty texts are left out, so the list holds only what a user can read.
      if (text != null && text.length() > 0) {
        texts.add(text.toString());
      }
    }
    return texts;
  }

  /** Draws the top activity's window, and the dialog over it, to PNG files named from the prefix. */
  public List<File> screenshot(File dir, String prefix) throws IOException {
    List<File> files = new ArrayList<>();
    // The result of mkdirs is ignored; a folder that cannot be made fails in FileOutputStream.
    dir.mkdirs();
    if (top() != null) {
      files.add(draw(layout(top().getWindow().getDecorView(), false), new File(dir, prefix + "-screen.png")));
    }
    Dialog dialog = topDialog();
    if (dialog != null) {
      files.add(draw(layout(dialog.getWindow().getDecorView(), true), new File(dir, prefix + "-dialog.png")));
    }
    return files;
  }

  /** Lays a window out as a 480x800 screen shows it (a dialog 440 wide, as high as it needs). */
  private static View layout(View view, boolean dialog) {
    // An activity is exactly 480x800. A dialog is exactly 440 wide and at most 800 high.
    view.measure(View.MeasureSpec.makeMeasureSpec(dialog ? 440 : 480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    return view;
  }

  /** Draws a laid-out window into a bitmap of its size. */
  private static Bitmap render(View view) {
    // At least 1 by 1, because Bitmap.createBitmap rejects a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
        Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static File draw(View view, File file) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      render(view).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** The first shown text field under the view (a dialog's name field, say). */
  public static android.widget.EditText findEdit(View root) {
    List<TextView> all = new ArrayList<>();
    collect(root, all);
    for (TextView view : all) {
      if (view instanceof android.widget.EditText) {
        return (android.widget.EditText) view;
      }
    }
    return null;
  }

  /** Draws the top activity's window once, and the dialog over it, as the screen shows them after a change. */
  public void draw() {
    // Requires an activity on top; with an empty stack this throws.
    render(layout(top().getWindow().getDecorView(), false));
    Dialog dialog = topDialog();
    if (dialog != null) {
      render(layout(dialog.getWindow().getDecorView(), true));
    }
  }

  /**
   * A finger goes down on the view at the first point (in the view's own pixels), moves through
   * the others and lifts at the last; the window is drawn before, as the user sees it.
   */
  public void touch(View view, float... xy) {
    draw();
    // Needs at least one x,y pair. With 6 values, last is 4: down at (0,1), moves at (2,3) and
    // (4,5), and up at (4,5) again.
    int last = xy.length - 2;
    for (int i = 0; i <= last; i += 2) {
      int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
      // Each event time is its index and the up event uses the array length, so times rise through
      // the gesture.
      view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i, action, xy[i], xy[i + 1], 0));
    }
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, xy.length, android.view.MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    settle();
  }

  /** The root view of the window on top (the dialog if one shows), laid out as its screenshot. */
  private View topWindow() {
    Dialog dialog = topDialog();
    // Laid out as screenshot does, so touchTop coordinates match the screenshot pixels.
    return layout((dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView(), dialog != null);
  }

  /**
   * A finger on the window on top, at points in the pixels of its screenshot: down, through the
   * others, up (touch draws the screen first).
   */
  public void touchTop(float... xy) {
    touch(topWindow(), xy);
  }

  /** Types the text into the focused text field of the window on top, else its first shown one. */
  public void type(String text) {
    View root = topWindow();
    // May be null when nothing has focus; the first shown field is then used.
    View focused = root.findFocus();
    android.widget.EditText edit = focused instanceof android.widget.EditText
        ? (android.widget.EditText) focused : findEdit(root);
    if (edit == null) {
      throw new AssertionError("no text field to type '" + text + "' into; shown: " + texts());
    }
    edit.setText(text);
    // Cursor at the end, as after typing.
    edit.setSelection(edit.length());
    settle();
  }

  /**
   * Installs the stand-in of the time-recorder app (stubs/) with the given version code, as the
   * phone has it: its package, its provider and the activity that takes its start and stop intents.
   */
  public static void installTimeRecorder(int versionCode) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = "ch.talnofen.pbtm.androidtimerecorder";
    // The version code is all that a caller can vary per test.
    info.versionCode = versionCode;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    shadowOf(app.getPackageManager()).installPackage(info);
    ComponentName activity = new ComponentName(info.packageName, RecordingActivity.class.getName());
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
    IntentFilter filter = new IntentFilter();
    filter.addAction(RecordingActivity.START_RECORDING);
    filter.addAction(RecordingActivity.STOP_RECORDING);
    // Implicit startActivity reaches only filters that carry the default category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      // Without the data type, intents that carry this MIME type do not match the filter.
      filter.addDataType(RecordingActivity.TYPE);
    } catch (IntentFilter.MalformedMimeTypeException e) {
      throw new IllegalStateException(e);
    }
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    // Registered under its authority so content resolver calls reach the provider.
    Robolectric.setupContentProvider(TimeRecorderProvider.class, TimeRecorderProvider.AUTHORITY);
  }

  /** Settles until the check holds, letting the app's own threads finish their work (at most 60 s). */
  public void settleUntil(BooleanSupplier check) {
    // Measured with nanoTime, which does not jump when the clock is set.
    long end = System.nanoTime() + 60_000_000_000L;
    settle();
    while (!check.getAsBoolean()) {
      if (System.nanoTime() > end) {
        throw new AssertionError("still waiting after 60 s; shown: " + texts());
      }
      try {
        // Gives the app's background threads time to work; what they post runs in the next settle.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      settle();
    }
  }

  /**
   * Android's own zoom buttons, which the map shows (Robolectric's shadow leaves them without the
   * view that they belong to); robolectric.properties names it.
   */
  @Implements(ZoomButtonsController.class)
  public static class ZoomButtons {
    @RealObject ZoomButtonsController real;

    /**
     * Runs ZoomButtonsController's own constructor, so the controller gets its owner view as on a
     * device.
     */
    @Implementation
    protected void __constructor__(View owner) {
      Shadow.invokeConstructor(ZoomButtonsController.class, real, ReflectionHelpers.ClassParameter.from(View.class, owner));
    }
  }
}
