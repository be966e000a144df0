package norvetix.constraints;

/**
 * Counts, for each position of the scope of an extension constraint and each value index, the forbidden tuples
 * of the initial relation that hold this index at this position.
 */
public class ConflictsStructure {

	/** nbConflicts[position][index]. */
	private final long[][] nbConflicts;

	/** The maximum count of each position. */
	private final long[] nbMaxConflicts;

	/**
	 * Builds the counts from the forbidden tuples, given as tuples of indexes.
	 */
	public ConflictsStructure(Constraint constraint, int[][] forbiddenTuples) {
		int arity = constraint.getNbInvolvedVariables();
		nbConflicts = new long[arity][];
		nbMaxConflicts = new long[arity];
		for (int i = 0; i < arity; i++)
			nbConflicts[i] = new long[constraint.getInvolvedVariable(i).getDomain().getMaximumSize()];
		for (int[] tuple : forbiddenTuples)
			for (int i = 0; i < arity; i++)
				nbMaxConflicts[i] = Math.max(nbMaxConflicts[i], ++nbConflicts[i][tuple[i]]);
	}

	public long getNbConflictsFor(int position, int index) {
		return nbConflicts[position][index];
	}

	public long getNbMaxConflictsFor(int position) {
		return nbMaxConflicts[position];
	}
}
