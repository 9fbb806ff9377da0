/*
 * Orders Flow objects by display text, ignoring case; "alarm" sorts before "Backup".
 */
package ch.talnofen.pgam.androidautomagic.flow;

import java.util.Comparator;

public class NodeNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments are cast, so anything that is not a Flow throws ClassCastException.
        return compareNames((Flow) o1, (Flow) o2);
    }

    public int compareNames(Flow node1, Flow node2) {
        return node1.getDisplayText().compareToIgnoreCase(node2.getDisplayText());
    }
}
