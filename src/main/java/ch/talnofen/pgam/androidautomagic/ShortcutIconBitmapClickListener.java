/*
 * Selects an installed app's icon in the picker. It sets iconResource to -1 so the OK step uses
 * the bitmap, stores the full-size bitmap, shows the scaled copy on the icon button and closes the
 * picker.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

class ShortcutIconBitmapClickListener implements android.view.View.OnClickListener {

    final ShortcutCreatorActivity activity;
    final Bitmap iconBitmap;
    final Bitmap scaledBitmap;
    final AlertDialog[] dialogs;

    ShortcutIconBitmapClickListener(ShortcutCreatorActivity activity, Bitmap iconBitmap, Bitmap scaledBitmap, AlertDialog[] dialogs) {
      this.activity = activity;
      this.iconBitmap = iconBitmap;
      this.scaledBitmap = scaledBitmap;
      this.dialogs = dialogs;
    }

    @Override
    public void onClick(View view) {
      activity.iconResource = -1;
      activity.iconBitmap = iconBitmap;
      activity.iconButton.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(activity.getResources(), scaledBitmap), null, null);
      // ShortcutIconLoadTask stores the dialog in this shared slot before showing it, so it is set
      // when a grid button is clicked.
      dialogs[0].dismiss();
    }
  }
