/*
 * After the user confirms, deletes the chosen variable from the execution context, then removes
 * its row from the adapter and refreshes the list.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugDeleteConfirmListener
        implements DialogInterface.OnClickListener {

  final DebugVariableOptionListener owner;


  DebugDeleteConfirmListener(DebugVariableOptionListener listener) {
    this.owner = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.context.getVariables().remove(owner.entry.key);
    owner.adapter.remove(owner.entry);
    owner.adapter.notifyDataSetChanged();
  }
}
