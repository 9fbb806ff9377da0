/*
 * Builds and broadcasts a launcher install-shortcut request whose icon is an app bitmap chosen in
 * the icon picker. When tapped, the shortcut sends the TRIGGER_SHORTCUT intent with a "name"
 * extra, which NamedVariable.handleBroadcast compares with its title. After broadcasting, it shows
 * a confirmation toast and closes the picker dialog.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.ShortcutCreatorActivity;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;

class BitmapShortcutInstallClickListener implements View.OnClickListener {
  final NamedVariable outer;
  final String shortcutName;
  final TriggerActivity activity;
  final Bitmap icon;
  /**
   * One-element holder shared by the picker's buttons; IconLoadTask.onComplete puts the dialog in
   * slot 0 before showing it, so slot 0 is filled by the time a button inside it can be clicked.
   */
  final AlertDialog[] dialog;

  BitmapShortcutInstallClickListener(NamedVariable outer, String shortcutName, TriggerActivity activity, Bitmap icon, AlertDialog[] dialog) {
    this.outer = outer;
    this.shortcutName = shortcutName;
    this.activity = activity;
    this.icon = icon;
    this.dialog = dialog;
  }

  @Override
  public void onClick(final View v) {
    // handleBroadcast checks only this action and the "name" extra, so these two must match what
    // the trigger expects.
    final Intent shortcutIntent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT");
    shortcutIntent.setType("application/x-androidautomagic-pg");

    shortcutIntent.putExtra("name", shortcutName);

    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    shortcutIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

    final Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

    // The app icon may be any size, so it is scaled to the platform launcher icon size before it
    // goes into the request.
    final int iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ShortcutCreatorActivity.scaleBitmap(icon, iconSize));

    activity.sendBroadcast(intent);

    Toast.makeText(activity, activity.getResources().getString(R.string.shortcut_created_toast), Toast.LENGTH_LONG).show();

    dialog[0].dismiss();
  }
}
