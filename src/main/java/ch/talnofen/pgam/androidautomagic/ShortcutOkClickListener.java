/*
 * Finishes the shortcut creator with RESULT_OK and an Intent that describes the shortcut. The
 * shortcut's launch intent carries the TRIGGER_SHORTCUT action and the trigger name; the result
 * adds the shortcut name and an icon. The icon is the chosen resource, or the chosen bitmap when
 * iconResource is -1.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Spinner;

class ShortcutOkClickListener implements android.view.View.OnClickListener {

    final ShortcutCreatorActivity activity;
    final Spinner spinner;

    ShortcutOkClickListener(ShortcutCreatorActivity activity, Spinner spinner) {
      this.activity = activity;
      this.spinner = spinner;
    }

    @Override
    public void onClick(View view) {
      // Never null here, because the OK button is enabled only when the spinner has titles.
      String triggerName = (String) spinner.getSelectedItem();
      // ShortcutReceiverActivity checks for this action and forwards the "name" extra to the
      // service.
      Intent intent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT");
      intent.setType("application/x-androidautomagic-pg");
      intent.putExtra("name", triggerName);
      // The launch opens in a new task, without animation and without staying in history.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
      Intent resultIntent = new Intent();
      resultIntent.putExtra("android.intent.extra.shortcut.INTENT", intent);
      resultIntent.putExtra("android.intent.extra.shortcut.NAME", triggerName);
      // A resource icon is passed by reference; a bitmap icon is scaled to the platform app icon
      // size and placed in the extras.
      if (activity.iconResource != -1) {
        resultIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", android.content.Intent.ShortcutIconResource.fromContext(activity, activity.iconResource));
      } else {
        int iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = ShortcutCreatorActivity.scaleBitmap(activity.iconBitmap, iconSize);
        resultIntent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
      }
      // RESULT_OK tells the caller to create the shortcut.
      activity.setResult(ShortcutCreatorActivity.RESULT_OK, resultIntent);
      activity.finish();
    }
  }
