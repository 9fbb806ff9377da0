/*
 * Answers the current condition as met and then shows the next queued condition, or closes the
 * activity when none remain.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugYesListener
        implements DialogInterface.OnClickListener {

  final DebugActivity activity;
  final PendingCondition pending;


  DebugYesListener(DebugActivity debugActivity, PendingCondition pendingCondition) {
    this.activity = debugActivity;
    this.pending = pendingCondition;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Passes true as the result, with the remaining fields taken unchanged from the pending
    // condition.
    pending.flow.onConditionEnd(pending.flowExecutionContext, pending.connection, pending.conditionNode, pending.condition, true, null, pending.context);
    activity.showDebugDialog();
  }
}
