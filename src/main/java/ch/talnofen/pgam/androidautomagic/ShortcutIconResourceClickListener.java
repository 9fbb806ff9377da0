/*
 * Selects a built-in drawable as the icon. It stores the resource id, clears any chosen bitmap so
 * the OK step uses the resource, shows the drawable on the icon button and closes the picker.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.view.View;

class ShortcutIconResourceClickListener implements android.view.View.OnClickListener {

    final ShortcutCreatorActivity activity;
    final int iconResource;
    final AlertDialog dialogs[];

    ShortcutIconResourceClickListener(ShortcutCreatorActivity activity, int iconResource, AlertDialog[] dialogs) {
      this.activity = activity;
      this.iconResource = iconResource;
      this.dialogs = dialogs;
    }

    @Override
    public void onClick(View view) {
      activity.iconResource = iconResource;
      activity.iconBitmap = null;
      activity.iconButton.setCompoundDrawablesWithIntrinsicBounds(0, activity.iconResource, 0, 0);
      // The dialog is placed in this slot before the picker is shown.
      dialogs[0].dismiss();
    }
  }
