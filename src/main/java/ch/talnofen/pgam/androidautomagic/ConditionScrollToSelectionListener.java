package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.widget.ListView;

import ch.talnofen.pgam.androidautomagic.condition.Condition;

import java.util.ArrayList;

/**
 * Scrolls to the initially selected row once the dialog is visible.
 */
final class ConditionScrollToSelectionListener implements DialogInterface.OnShowListener {
    final ArrayList<Condition> conditions;

    /**
     * This is a one-element array read on show, so it gives the selection at that moment.
     */
    final Condition[] selection;

    final ListView listView;

    ConditionScrollToSelectionListener(ArrayList<Condition> conditions, Condition[] selection, final ListView listView) {
        this.conditions = conditions;
        this.selection = selection;
        this.listView = listView;
    }

    public void onShow(DialogInterface dialogInterface) {
        // When the selection is not in the list, indexOf returns -1. The list's header view takes
        // position 0, so rows start at 1.
        int position = this.conditions.indexOf(this.selection[0]);
        // For example, a selection that is not in the list gives -1 + 1 = 0, the header, so the
        // list stays at the top.
        this.listView.setSelection(position + 1);
    }
}
