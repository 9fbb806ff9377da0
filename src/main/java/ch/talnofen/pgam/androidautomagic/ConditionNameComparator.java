/*
 * Orders conditions alphabetically by display text, ignoring case, so the picker list appears
 * sorted by name.
 */
package ch.talnofen.pgam.androidautomagic;

import ch.talnofen.pgam.androidautomagic.condition.Condition;

import java.util.Comparator;

final class ConditionNameComparator implements Comparator<Condition> {
	public int compare(Condition condition1, Condition condition2) {
		return condition1.getDisplayText().compareToIgnoreCase(condition2.getDisplayText());
	}
}
