package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugActivity$8$1
        implements DialogInterface.OnClickListener {

  final DebugActivity$8 owner;


  DebugActivity$8$1(DebugActivity$8 listener) {
    this.owner = listener;
  }

  /**
   * Cancel leaves the variable untouched, and the dialog closes itself.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
