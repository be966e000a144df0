package norvetix.constraints;

import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.supportUnits.SupportUnitOptimal;
import norvetix.tools.elements.Elements;

/**
 * Enumerates, in lexicographic order, the tuples of value indexes of the current domains of the scope of a
 * constraint, possibly with one position fixed to one index.
 */
public class TupleManager {

	private final Variable[] scope;

	/** A scratch tuple that callers may overwrite. */
	private final int[] localTuple;

	/** The current tuple of the enumeration. */
	private final int[] currentTuple;

	/** The position fixed during the enumeration, or -1. */
	private int fixedPosition = -1;

	/** The support units of the positions, given when the constraint is candidate attentive. */
	private SupportUnitOptimal[] supportUnits;

	public TupleManager(Constraint constraint) {
		this.scope = constraint.getInvolvedVariables();
		this.localTuple = new int[scope.length];
		this.currentTuple = new int[scope.length];
	}

	public int[] getLocalTuple() {
		return localTuple;
	}

	public int[] getCurrentTuple() {
		return currentTuple;
	}

	/**
	 * Sets the current tuple to the first tuple of the current domains whose given position (unless it is -1)
	 * holds the given index. Returns false when there is no such tuple.
	 */
	public boolean setFirstTuple(int position, int index) {
		fixedPosition = position;
		for (int i = 0; i < scope.length; i++) {
			currentTuple[i] = i == position ? index : scope[i].getDomain().getElements().getFirstPresent();
			if (currentTuple[i] == -1)
				return false;
		}
		return true;
	}

	/**
	 * Sets the current tuple to the first tuple of the current domains that is not lexicographically before the given
	 * one and holds, at the given position, the index the given tuple holds there. Returns false when there is none.
	 */
	public boolean setFirstTupleFrom(int position, int[] tuple) {
		fixedPosition = position;
		System.arraycopy(tuple, 0, currentTuple, 0, scope.length);
		for (int i = 0; i < scope.length; i++) {
			if (i == position || scope[i].getDomain().hasIndex(tuple[i]))
				continue;
			int next = scope[i].getDomain().getElements().getNextPresent(tuple[i]);
			if (next == -1)
				return setNextTupleFrom(i - 1);
			currentTuple[i] = next;
			for (int j = i + 1; j < scope.length; j++)
				if (j != position && (currentTuple[j] = scope[j].getDomain().getElements().getFirstPresent()) == -1)
					return false;
			return true;
		}
		return true;
	}

	/**
	 * Moves the current tuple to the next one in lexicographic order, the last position changing first. Returns
	 * false when the enumeration is over.
	 */
	public boolean setNextTuple() {
		return setNextTupleFrom(scope.length - 1);
	}

	/**
	 * Moves the current tuple to the next one in which the positions after the given one are free to change.
	 */
	private boolean setNextTupleFrom(int last) {
		for (int i = last; i >= 0; i--) {
			if (i == fixedPosition)
				continue;
			Elements elements = scope[i].getDomain().getElements();
			int next = elements.getNextPresent(currentTuple[i]);
			if (next != -1) {
				currentTuple[i] = next;
				for (int j = i + 1; j < scope.length; j++)
					if (j != fixedPosition)
						currentTuple[j] = scope[j].getDomain().getElements().getFirstPresent();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true iff t2 comes right after t1 in the lexicographic enumeration (the last position changing first)
	 * of the tuples of indexes of the initial domains that hold the given index at the given position.
	 */
	public boolean areSuccessiveTuples(int[] t1, int[] t2, int position, int index) {
		if (t1[position] != index || t2[position] != index)
			return false;
		int i = scope.length - 1;
		// the positions after the one that moves go from their last index to their first one
		for (; i >= 0; i--)
			if (i != position) {
				if (t1[i] != scope[i].getDomain().getMaximumSize() - 1)
					break;
				if (t2[i] != 0)
					return false;
			}
		if (i < 0 || t2[i] != t1[i] + 1)
			return false;
		for (int j = 0; j < i; j++)
			if (t2[j] != t1[j])
				return false;
		return true;
	}

	/**
	 * Returns true iff every index of the tuple is present in the current domain of its position.
	 */
	public boolean isValidTuple(int[] tuple) {
		for (int i = 0; i < scope.length; i++)
			if (!scope[i].getDomain().hasIndex(tuple[i]))
				return false;
		return true;
	}

	public void setSupportUnits(SupportUnitOptimal[] supportUnits) {
		this.supportUnits = supportUnits;
	}

	/**
	 * Returns true when the support units show the current tuple to be forbidden: the unit of another position than
	 * the fixed one has, for the index of the tuple at its position, a last support lexicographically after the
	 * tuple, so the tuple, still valid, was met and refused when that support was sought.
	 */
	public boolean isKnownToBeForbidden() {
		if (supportUnits == null)
			return false;
		for (int i = 0; i < scope.length; i++)
			if (i != fixedPosition && supportUnits[i].isBeforeLastSupport(currentTuple))
				return true;
		return false;
	}
}
