/*
 * Holds names from an import in three groups: imported, duplicate and unresolved. Each group
 * covers triggers, conditions and actions, and the first two also cover flows. Every set is a
 * case-insensitive TreeSet, so names that differ only in case count once and iterate
 * alphabetically. No method here adds names: callers fill the sets through the getters and later
 * read them back.
 */
package ch.talnofen.pgam.androidautomagic.persistence;

import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Holds information about all imported items.
 *
 */
public class FlowImportResult {

	/**
	 * Raw-typed sets handed out as TreeSet<String>. String.CASE_INSENSITIVE_ORDER needs string
	 * entries, and it treats "Flow" and "flow" as one entry.
	 */
	@NotNull
	private TreeSet importedTriggerNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet importedConditionNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet importedActionNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet importedFlowNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);

	@NotNull
	private TreeSet duplicateTriggerNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet duplicateConditionNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet duplicateActionNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet duplicateFlowNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);

	/**
	 * There is no set for unresolved flow names; only these three feed hasUnresolvedNames.
	 */
	@NotNull
	private TreeSet unresolvedTriggerNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet unresolvedConditionNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	@NotNull
	private TreeSet unresolvedActionNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Returns the live set, not a copy, so names added through it stay in this result.
	 */
	@NotNull
	public TreeSet<String> getImportedTriggerNames() {
		return importedTriggerNames;
	}

	@NotNull
	public TreeSet<String> getImportedConditionNames() {
		return importedConditionNames;
	}

	@NotNull
	public TreeSet<String> getImportedActionNames() {
		return importedActionNames;
	}

	@NotNull
	public TreeSet<String> getImportedFlowNames() {
		return importedFlowNames;
	}

	@NotNull
	public TreeSet<String> getDuplicateTriggerNames() {
		return duplicateTriggerNames;
	}

	@NotNull
	public TreeSet<String> getDuplicateConditionNames() {
		return duplicateConditionNames;
	}

	@NotNull
	public TreeSet<String> getDuplicateActionNames() {
		return duplicateActionNames;
	}

	@NotNull
	public TreeSet<String> getDuplicateFlowNames() {
		return duplicateFlowNames;
	}

	@NotNull
	public TreeSet<String> getUnresolvedTriggerNames() {
		return unresolvedTriggerNames;
	}

	@NotNull
	public TreeSet<String> getUnresolvedConditionNames() {
		return unresolvedConditionNames;
	}

	@NotNull
	public TreeSet<String> getUnresolvedActionNames() {
		return unresolvedActionNames;
	}

	/**
	 * True if any unresolved set has a name; duplicates alone give false.
	 */
	public boolean hasUnresolvedNames() {
		return !unresolvedTriggerNames.isEmpty() || !unresolvedConditionNames.isEmpty() || !unresolvedActionNames.isEmpty();
	}

	/**
	 * The unresolved sets are left out of this text.
	 */
	@Override
	public String toString() {
		return "ImportInfo{" +
				"importedTriggerNames=" + importedTriggerNames +
				", importedConditionNames=" + importedConditionNames +
				", importedActionNames=" + importedActionNames +
				", importedFlowNames=" + importedFlowNames +
				", duplicateTriggerNames=" + duplicateTriggerNames +
				", duplicateConditionNames=" + duplicateConditionNames +
				", duplicateActionNames=" + duplicateActionNames +
				", duplicateFlowNames=" + duplicateFlowNames +
				'}';
	}
}
