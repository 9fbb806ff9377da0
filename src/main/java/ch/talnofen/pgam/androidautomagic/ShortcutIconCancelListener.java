/*
 * Handles the picker's cancel button; it does nothing, so clicking the button only closes the
 * dialog.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class ShortcutIconCancelListener implements DialogInterface.OnClickListener {

    final ShortcutIconLoadTask task;

    ShortcutIconCancelListener(ShortcutIconLoadTask loadTask) {
      task = loadTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // nothing to do here
    }
  }
