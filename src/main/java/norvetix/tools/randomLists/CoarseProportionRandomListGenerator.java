package norvetix.tools.randomLists;

import java.util.Arrays;

/**
 * Draws tuples taken as sets: the values of a tuple are put in increasing order, so that two tuples holding the
 * same values are the same tuple whatever the order in which the values were drawn (as the scopes of constraints).
 */
public class CoarseProportionRandomListGenerator extends ProportionRandomListGenerator {

	public CoarseProportionRandomListGenerator(int nbValues, int tupleLength, long seed) {
		super(nbValues, tupleLength, seed);
	}

	@Override
	protected int[] drawTuple(boolean valueRepetition) {
		int[] tuple = super.drawTuple(valueRepetition);
		Arrays.sort(tuple);
		return tuple;
	}

	/**
	 * Returns the number of sets (multisets when valueRepetition) of tupleLength values.
	 */
	@Override
	protected double computeNbDistinctTuples(boolean valueRepetition) {
		int n = valueRepetition ? nbValues + tupleLength - 1 : nbValues;
		double nb = 1;
		for (int i = 0; i < tupleLength; i++)
			nb = nb * (n - i) / (i + 1);
		return Math.max(nb, 0);
	}
}
