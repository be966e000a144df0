package norvetix.constraints.extension.structures;

import norvetix.constraints.Constraint;
import norvetix.problem.domains.Domain;

/**
 * The relation of a binary constraint as bit vectors: for each position and value index, the value indexes of the
 * other position that support it, 64 per word, bit i%64 of word i/64 (the layout of the elements of domains).
 */
public class Bits extends ExtensionStructure {

	/** supports[position][index] is the bit vector of the supports of index at position. */
	private long[][][] supports;

	public Bits(Constraint constraint) {
		super(constraint);
		assert constraint.getArity() == 2;
	}

	/**
	 * Sets the relation from the given tuples of values, which are the allowed tuples or the forbidden ones.
	 */
	@Override
	public void setSupports(int[][] tuples, boolean allowedTuples) {
		Constraint constraint = getFirstAssociatedConstraint();
		Domain[] domains = { constraint.getInvolvedVariable(0).getDomain(), constraint.getInvolvedVariable(1).getDomain() };
		supports = new long[2][][];
		for (int p = 0; p < 2; p++) {
			int otherSize = domains[1 - p].getMaximumSize();
			supports[p] = new long[domains[p].getMaximumSize()][(otherSize + 63) / 64];
			if (!allowedTuples)
				for (long[] row : supports[p])
					for (int i = 0; i < otherSize; i++)
						row[i >> 6] |= 1L << i;
		}
		for (int[] tuple : tuples) {
			int a = domains[0].toIndex(tuple[0]), b = domains[1].toIndex(tuple[1]);
			if (a < 0 || b < 0)
				continue;
			if (allowedTuples) {
				supports[0][a][b >> 6] |= 1L << b;
				supports[1][b][a >> 6] |= 1L << a;
			} else {
				supports[0][a][b >> 6] &= ~(1L << b);
				supports[1][b][a >> 6] &= ~(1L << a);
			}
		}
	}

	@Override
	public boolean checkIndexes(int[] tuple) {
		return (supports[0][tuple[0]][tuple[1] >> 6] & (1L << tuple[1])) != 0;
	}

	/**
	 * Returns, for each value index at the given position, the bit vector of its supports.
	 */
	public long[][] getBinaryRepresentationOfSupportsOf(int position) {
		return supports[position];
	}

	/**
	 * Returns the bit vector of the supports of the value index at the given position.
	 */
	public long[] getBinaryRepresentationOfSupportsOf(int position, int valueIndex) {
		return supports[position][valueIndex];
	}
}
