/*
 * Revises one variable of a binary constraint using, for each of its values, an ascending list of
 * the other variable's values that support it. Callers record supports with storeNewSupport in
 * increasing order, then call fixNbConflicts and then sortIndexes. sortIndexes orders the values
 * by support count, links each value to values whose supports contain its own (nexts) or are
 * contained in it (prevs), and computes the covering limit that the partner unit's mustBeRevised
 * reads. Before sortIndexes runs, revise falls back to RevisionUnit1. After it, one support search
 * can settle several values: a found support marks the superset values as supported, and a failed
 * search marks the subset values for removal.
 */
package norvetix.propagation.revisionManagers.revisionUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.revisionManagers.RevisionManager;
import norvetix.propagation.revisionManagers.RevisionManager2;
import norvetix.tools.elements.Elements;

public class RevisionUnit2 extends RevisionUnit1 {

	/**
	 * Taken from RevisionManager2; selects whether revise walks the present indexes or the sorted
	 * order, and which links nexts and prevs keep.
	 */
	private boolean currentDomainMode;

	private int[][] supports;
	private int[] nbSupports;
	private int[] nbConflicts;

	protected int[] sortedIndexes;
	protected int[][] nexts, prevs;

	/**
	 * Position in sortedIndexes from which the remaining values together support every supported
	 * value of the other variable; it stays -10 until sortIndexes computes it.
	 */
	private int coveringLimit = -10;

	private Variable secondVariable;
	private Domain secondDomain;
	int secondVariablePosition;

	public RevisionUnit2(RevisionManager revisionManager, Constraint constraint, Variable variable) {
		super(revisionManager, constraint, variable);

		assert (constraint.getArity() == 2);
		this.currentDomainMode = ((RevisionManager2) revisionManager).isCurrentDomainMode();

		// secondary data structures
		secondVariable = constraint.getFirstVariableDifferentFrom(variable);
		secondDomain = secondVariable.getDomain();
		secondVariablePosition = constraint.getPositionOf(secondVariable);
		supports = new int[variable.getDomain().getMaximumSize()][secondVariable.getDomain().getMaximumSize()];
		nbSupports = new int[variable.getDomain().getMaximumSize()];
		nbConflicts = new int[variable.getDomain().getMaximumSize()];
		supportInformation = new int[variable.getDomain().getMaximumSize()];
	}

	public void storeNewSupport(int[] tuple) {
		int index = tuple[variablePosition];
		int support = tuple[(variablePosition + 1) % 2];
		supports[index][nbSupports[index]++] = support;
	}

	public void fixNbConflicts() {
		Elements elements = domain.getElements();
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			// Example: 6 values left in the other domain and 4 stored supports give 2 conflicts;
			// this must run after all supports are stored.
			nbConflicts[index] = secondVariable.getCurrentDomainSize() - nbSupports[index];
		}
		assert controlOrderOfSupports();
	}

	private int computeCoveringLimit() {
		// For each present value of the other variable, this takes the last sorted position whose
		// supports include it, and the limit is the smallest such position. Values that appear in
		// no list leave the limit unchanged.
		int limit = sortedIndexes.length - 1;
		Elements secondElements = secondDomain.getElements();
		for (int otherIndex = secondElements.getFirstPresent(); otherIndex != -1; otherIndex = secondElements
				.getNextPresent(otherIndex)) {
			boolean found;
			for (int i = sortedIndexes.length - 1; i >= 0; i--) {
				int index = sortedIndexes[i];
				int k = 0;
				found = false;
				while (!found && k < nbSupports[index]) {
					if (supports[index][k] == otherIndex) {
						found = true;
						k++;
					} else if (supports[index][k] > otherIndex) {
						break;
					} else {
						k++;
					}
				}
				if (found) {
					limit = Math.min(limit, i);
					break;
				}
			}
		}
		return limit;
	}

	/**
	 * Tests whether every support of index1 is also a support of index2 by merging both ascending
	 * lists. For example, {1,3} against {0,1,3,5} gives true, {1,4} against {1,3,5} gives false,
	 * and an empty list for index1 gives true.
	 */
	private boolean isLessThan(int index1, int index2) {
		int cursor2 = 0;
		for (int i = 0; i < nbSupports[index1]; i++) {
			int support1 = supports[index1][i];
			while (cursor2 < nbSupports[index2] && supports[index2][cursor2] < support1)
				cursor2++;
			if (cursor2 == nbSupports[index2] || supports[index2][cursor2] > support1)
				return false;
		}
		return true;
	}

	/**
	 * nexts[v] lists values whose supports contain those of v. sortedIndexes grows by support
	 * count, so such a value sits later or among equal counts. Sorted mode keeps only later
	 * positions, which reviseWithSortedIndexes has not yet reached. Current-domain mode also adds
	 * earlier positions with an equal count, but keeps only indexes greater than v.
	 */
	private void buildNexts() {
		nexts = new int[domain.getMaximumSize()][];
		int[] tmp = new int[sortedIndexes.length - 1];
		for (int i = 0; i < sortedIndexes.length; i++) {
			int index = sortedIndexes[i];
			int nb = 0;
			if (currentDomainMode)
				for (int j = i - 1; j >= 0; j--) {
					int otherIndex = sortedIndexes[j];
					if (nbSupports[index] != nbSupports[otherIndex])
						break;
					if (otherIndex >= index) {
						if (isLessThan(index, otherIndex))
							tmp[nb++] = otherIndex;
					}
				}
			for (int j = i + 1; j < sortedIndexes.length; j++) {
				int otherIndex = sortedIndexes[j];
				if ((!currentDomainMode || otherIndex >= index) && isLessThan(index, otherIndex)) {
					tmp[nb++] = otherIndex;
				}
			}
			nexts[index] = new int[nb];
			System.arraycopy(tmp, 0, nexts[index], 0, nb);
		}
	}

	/**
	 * prevs[v] lists values whose supports lie within those of v. Later positions qualify only
	 * with the same count, and earlier positions are scanned only in current-domain mode, again
	 * limited to greater indexes.
	 */
	private void buildPrevs() {
		prevs = new int[domain.getMaximumSize()][];
		int[] tmp = new int[sortedIndexes.length - 1];
		for (int i = 0; i < sortedIndexes.length; i++) {
			int index = sortedIndexes[i];
			int nb = 0;
			for (int j = i + 1; j < sortedIndexes.length; j++) {
				int otherIndex = sortedIndexes[j];
				if (nbSupports[index] != nbSupports[otherIndex])
					break;
				if ((!currentDomainMode || otherIndex >= index) && isLessThan(otherIndex, index)) {
					tmp[nb++] = otherIndex;
				}
			}
			if (currentDomainMode) {
				for (int j = 0; j < i; j++) {
					int otherIndex = sortedIndexes[j];
					if (otherIndex >= index) {
						if (isLessThan(otherIndex, index))
							tmp[nb++] = otherIndex;
					}
				}
			}
			prevs[index] = new int[nb];
			System.arraycopy(tmp, 0, prevs[index], 0, nb);
		}
	}

	RevisionUnit2 secondRevisionUnit;

	public void sortIndexes() {
		secondRevisionUnit = (RevisionUnit2) (revisionManager.getRevisions(constraint, secondVariablePosition));
		Elements elements = domain.getElements();
		boolean[] sorted = new boolean[nbConflicts.length];
		// A selection sort of the present values by increasing support count; the strict
		// comparison keeps the value visited first when counts tie.
		sortedIndexes = new int[variable.getCurrentDomainSize()];
		int bestIndex;
		for (int i = 0; i < sortedIndexes.length; i++) {
			bestIndex = -1;
			for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				if (sorted[index])
					continue;
				if (bestIndex == -1 || nbSupports[index] < nbSupports[bestIndex]) {
					bestIndex = index;
				}
			}
			sortedIndexes[i] = bestIndex;
			sorted[bestIndex] = true;
		}
		buildNexts();
		buildPrevs();
		coveringLimit = computeCoveringLimit();
		assert controlCoveringLimit();
	}

	public boolean mustBeRevised() {
		if (!super.mustBeRevised())
			return false;
		// null means this unit has not been sorted yet, -10 that the other unit has not.
		if (secondRevisionUnit == null || secondRevisionUnit.coveringLimit == -10)
			return true;
		// When the partner's covering tail holds at most three positions and all of its values are
		// still present, every value here that had a support keeps one, so revision is skipped.
		// For example, with 10 sorted values and a limit of 8, positions 8 and 9 are checked.
		if (secondRevisionUnit.coveringLimit >= secondRevisionUnit.sortedIndexes.length - 3) {
			for (int j = secondRevisionUnit.coveringLimit; j < secondRevisionUnit.sortedIndexes.length; j++) {
				if (!secondDomain.hasIndex(secondRevisionUnit.sortedIndexes[j]))
					return true;
			}
			return false;
		}
		return true;
	}

	protected int[] supportInformation;

	private void reviseIndex(int index) {
		if (secondVariable.getCurrentDomainSize() > nbConflicts[index])
			return;
		// reviseNumber here means a value with fewer supports, all shared by this one, was found
		// supported in this pass; -reviseNumber means a value whose supports include this one's
		// had none, so this value is removed without a search.
		if (supportInformation[index] == reviseNumber)
			return;
		if (supportInformation[index] != -reviseNumber) {
			if (!supportManager.seekNextSupport(constraint.getId(), variablePosition, index)) {
					domain.removeElementAt(index, constraint);
				// The values listed in prevs have stored supports within this value's, so they are
				// marked for removal.
				for (int j = 0; j < prevs[index].length; j++)
					supportInformation[prevs[index][j]] = -reviseNumber;
			} else {
				// The values listed in nexts have stored supports that include this value's, so
				// they are marked as supported for this pass.
				for (int j = 0; j < nexts[index].length; j++)
					supportInformation[nexts[index][j]] = reviseNumber;
			}
		} else {
			domain.removeElementAt(index, constraint);
		}
	}

	private void reviseWithCurrentDomain() {
		Elements elements = domain.getElements();
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			reviseIndex(index);
		}
	}

	private void reviseWithSortedIndexes() {
		for (int i = 0; i < sortedIndexes.length; i++) {
			int index = sortedIndexes[i];
			if (domain.hasIndex(index)) {
				reviseIndex(index);
			}
		}
	}

	/**
	 * Stamp for supportInformation, raised on each sorted revise so that marks from earlier passes
	 * never match; it is 1 on the first pass, so the zero-filled array carries no mark.
	 */
	int reviseNumber = 0;

	public void revise() {
		if (sortedIndexes == null)
			super.revise();
		else {
			reviseNumber++;
			if (currentDomainMode)
				reviseWithCurrentDomain();
			else
				reviseWithSortedIndexes();
		}// end else
	}

	public void display() {
		super.display();

		System.out.print("  nbSupports : ");
		Elements elements = domain.getElements();
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			System.out.print(index + "->" + nbSupports[index] + " ");
		}

		System.out.print("\n  sortedIndexes = ");
		for (int i = 0; i < sortedIndexes.length; i++) {
			int index = sortedIndexes[i];
			System.out.print(" " + index);
			for (int j = 0; j < nexts[index].length; j++) {
				System.out.print((j == 0 ? "<{" : "") + nexts[index][j] + ((j == nexts[index].length - 1) ? "}" : ","));
			}
		}
		System.out.println(" covering limit = " + computeCoveringLimit());
	}

	private boolean controlOrderOfSupports() {
		for (int i = 0; i < supports.length; i++)
			for (int j = 0; j < nbSupports[i] - 1; j++) {
				if (supports[i][j] > supports[i][j + 1])
					return false;
			}
		return true;
	}

	/**
	 * Assertion helper that uses checkIndexes to confirm that each present value of the other
	 * variable with a nonzero partner support count is compatible with some value from
	 * coveringLimit onward.
	 */
	private boolean controlCoveringLimit() {
		int[] tuple = new int[2];
		Elements secondElements = secondDomain.getElements();
		for (int i = secondElements.getFirstPresent(); i != -1; i = secondElements.getNextPresent(i)) {
			tuple[constraint.getPositionOf(secondVariable)] = i;
			boolean found = false;
			for (int j = coveringLimit; !found && j < sortedIndexes.length; j++) {
				tuple[variablePosition] = sortedIndexes[j];
				if (constraint.checkIndexes(tuple))
					found = true;
			}
			if (!found && secondRevisionUnit.nbSupports[i] != 0) {
				System.out.println("Error " + constraint + " " + variable + " " + i + " "
						+ secondRevisionUnit.nbSupports[i]);
				return false;
			}
		}
		return true;
	}

}
