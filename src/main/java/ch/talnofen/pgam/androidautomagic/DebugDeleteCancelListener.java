/*
 * A dialog button listener that does nothing, so its button only closes the dialog.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugDeleteCancelListener
        implements DialogInterface.OnClickListener {

  final DebugVariableOptionListener owner;


  DebugDeleteCancelListener(DebugVariableOptionListener listener) {
    this.owner = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
