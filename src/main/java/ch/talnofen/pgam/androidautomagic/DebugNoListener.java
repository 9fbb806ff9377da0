/*
 * Answers the current condition as not met and then shows the next queued condition, or closes the
 * activity when none remain.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugNoListener
        implements DialogInterface.OnClickListener {

  final DebugActivity activity;
  final PendingCondition pending;


  DebugNoListener(DebugActivity debugActivity, PendingCondition pendingCondition) {
    this.activity = debugActivity;
    this.pending = pendingCondition;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Passes false as the result, with the remaining fields taken unchanged from the pending
    // condition.
    pending.flow.onConditionEnd(pending.flowExecutionContext, pending.connection, pending.conditionNode, pending.condition, false, null, pending.context);
    activity.showDebugDialog();
  }
}
