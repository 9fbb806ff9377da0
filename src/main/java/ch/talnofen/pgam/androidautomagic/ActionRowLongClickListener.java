/*
 * On a long press of a real action, opens a menu with edit, copy and delete, handled by
 * ActionMenuClickListener. The menu listener reaches the action, the adapter and the shared dialog
 * state through this object.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;

class ActionRowLongClickListener implements View.OnLongClickListener {
    final ActionListAdapter owner;
    final Action action;

    final ArrayAdapter<Action> adapter;

    ActionRowLongClickListener(ActionListAdapter owner, Action action, ArrayAdapter<Action> adapter) {
        this.owner = owner;
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View v) {
        // DoNothingAction rows get no menu; returning false leaves the long press unconsumed.
        if (!(action instanceof DoNothingAction)) {
            // The order here fixes the case indices in ActionMenuClickListener.
            String[] menuItems = new String[3];
            menuItems[0] = owner.activity.getResources().getString(R.string.edit);
            menuItems[1] = owner.activity.getResources().getString(R.string.copy);
            menuItems[2] = owner.activity.getResources().getString(R.string.delete);

            new AlertDialog.Builder(owner.activity)
                    .setTitle(R.string.popup_menu_title)
                    .setItems(menuItems, new ActionMenuClickListener(this))
                    .show();

            return true;
        } else {
            return false;
        }
    }
}
