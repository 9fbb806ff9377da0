package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugActivity$2
        implements DialogInterface.OnCancelListener {

  final DebugActivity activity;
  final PendingCondition pending;


  DebugActivity$2(DebugActivity debugActivity, PendingCondition pendingCondition) {
    this.activity = debugActivity;
    this.pending = pendingCondition;
  }

  /**
   * Cancelling the dialog answers the condition with true, the same as Yes, then shows the next
   * pending condition.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    pending.variables.addPlaceholder(pending.names, pending.flag2, pending.placeholders, pending.flag1, true, null, pending.context);
    activity.showDebugDialog();
  }
}
