package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;
import android.widget.ListView;

import ch.talnofen.pgam.androidautomagic.action.Action;

import java.util.ArrayList;

/**
 * Scrolls the list to the currently selected action once the dialog appears.
 */
final class ScrollToSelectionListener implements DialogInterface.OnShowListener {
    final ArrayList<Action> items;
    final Action[] selectedActions;
    final ListView listView;

    ScrollToSelectionListener(ArrayList<Action> items, Action[] selectedAction, ListView listView) {
        this.items = items;
        this.selectedActions = selectedAction;
        this.listView = listView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Gives -1 when the current action is not in the list. The list's header view takes
        // position 0, so rows start at 1.
        int selectedPosition = items.indexOf(selectedActions[0]);
        listView.setSelection(selectedPosition + 1);
    }
}
