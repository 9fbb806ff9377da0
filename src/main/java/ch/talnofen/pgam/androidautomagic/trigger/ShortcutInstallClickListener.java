/*
 * Install flow for the built-in picker icons. It broadcasts an install-shortcut request whose tap
 * intent carries the TRIGGER_SHORTCUT action and the shortcut name, then shows a toast and
 * dismisses the picker.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;

class ShortcutInstallClickListener implements View.OnClickListener {
  final NamedVariable outer;
  final String shortcutName;
  final TriggerActivity activity;
  final int iconResId;
  final AlertDialog[] dialog;

  ShortcutInstallClickListener(NamedVariable namedVariable, String shortcutName, TriggerActivity activity, int iconResId, AlertDialog[] dialog) {
    this.outer = namedVariable;
    this.shortcutName = shortcutName;
    this.activity = activity;
    this.iconResId = iconResId;
    this.dialog = dialog;
  }

  @Override
  public void onClick(final View v) {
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

    // The icon is passed as a resource reference resolved against this package, so the launcher
    // loads it itself instead of receiving a bitmap.
    final Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource.fromContext(activity, iconResId);

    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);

    activity.sendBroadcast(intent);

    Toast.makeText(activity, activity.getResources().getString(R.string.shortcut_created_toast), Toast.LENGTH_LONG).show();

    // Slot 0 is filled by IconLoadTask.onComplete before the picker is shown, which is before this
    // button can be clicked.
    dialog[0].dismiss();
  }
}
