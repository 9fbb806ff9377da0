/*
 * When the debug dialog is cancelled, ends the pending condition in its flow and then opens the
 * debug dialog again.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugCancelListener
        implements DialogInterface.OnCancelListener {

  final DebugActivity activity;
  final PendingCondition pending;


  DebugCancelListener(DebugActivity debugActivity, PendingCondition pendingCondition) {
    this.activity = debugActivity;
    this.pending = pendingCondition;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // This runs before showDebugDialog, so the condition has ended before the next dialog appears.
    pending.flow.onConditionEnd(pending.flowExecutionContext, pending.connection, pending.conditionNode, pending.condition, true, null, pending.context);
    activity.showDebugDialog();
  }
}
