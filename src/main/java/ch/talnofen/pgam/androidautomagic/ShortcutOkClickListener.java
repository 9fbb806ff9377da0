package ch.talnofen.pgam.androidautomagic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Spinner;

/**
 * Builds the install-shortcut result: an intent naming the selected trigger, plus a name and an
 * icon.
 */
class ShortcutOkClickListener implements android.view.View.OnClickListener {

    final ShortcutCreatorActivity activity;
    final Spinner spinner;

    ShortcutOkClickListener(ShortcutCreatorActivity shortcutcreatoractivity, Spinner spinner1) {
      activity = shortcutcreatoractivity;
      spinner = spinner1;
    }

    @Override
    public void onClick(View view) {
      String s = (String) spinner.getSelectedItem();
      Intent intent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT");
      intent.setType("application/x-androidautomagic-pg");
      intent.putExtra("name", s);
      intent.addFlags(0x10000000);
      intent.addFlags(0x4000000);
      intent.addFlags(0x10000);
      intent.addFlags(0x40000);
      intent.addFlags(0x40000000);
      intent.addFlags(4);
      Intent intent1 = new Intent();
      intent1.putExtra("android.intent.extra.shortcut.INTENT", intent);
      intent1.putExtra("android.intent.extra.shortcut.NAME", s);
      // -1 means an app bitmap was picked, and it is then scaled to the system app icon size
      // before being sent.
      if (activity.iconResource != -1) {
        intent1.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", android.content.Intent.ShortcutIconResource.fromContext(activity, activity.iconResource));
      } else {
        int i = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = ShortcutCreatorActivity.scaleBitmap(activity.iconBitmap, i);
        intent1.putExtra("android.intent.extra.shortcut.ICON", bitmap);
      }
      // -1 is RESULT_OK, which tells the caller to create the shortcut.
      activity.setResult(-1, intent1);
      activity.finish();
    }
  }
