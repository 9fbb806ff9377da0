package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

/**
 * Listener for the picker's cancel button; closing the dialog is enough, so it does nothing else.
 */
class ShortcutCreatorActivity$1$1$1 implements DialogInterface.OnClickListener {

    final ShortcutCreatorActivity$1$1 task;

    ShortcutCreatorActivity$1$1$1(ShortcutCreatorActivity$1$1 activity$1$1) {
      task = activity$1$1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // nothing to do here
    }
  }
