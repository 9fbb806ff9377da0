/*
 * Carries out a confirmed delete by removing the condition from the service and then from the
 * picker's adapter.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ActionManagerService service;

    final Condition condition;

    final ArrayAdapter adapter;

    DeleteConfirmListener(ActionManagerService service, Condition condition, ArrayAdapter adapter) {
        this.service = service;
        this.condition = condition;
        this.adapter = adapter;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.service.removeCondition(this.condition);
        // The adapter's backing list is the same list that row clicks index, so removing the
        // condition here keeps row positions in step. ArrayAdapter.remove also refreshes the list.
        this.adapter.remove(condition);
    }
}
