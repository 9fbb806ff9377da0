/*
 * Sorts actions by display text without regard to case, so "alarm" comes before "Beep".
 */
package ch.talnofen.pgam.androidautomagic;

import ch.talnofen.pgam.androidautomagic.action.Action;

import java.util.Comparator;

final class ActionNameComparator implements Comparator<Action> {
    @Override
    public int compare(Action action0, Action action1) {
        return compareByName(action0, action1);
    }

    public int compareByName(Action action0, Action action1) {
        return action0.getDisplayText().compareToIgnoreCase(action1.getDisplayText());
    }
}
