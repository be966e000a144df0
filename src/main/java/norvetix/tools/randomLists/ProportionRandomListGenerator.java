package norvetix.tools.randomLists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Draws, from a seed, a list of an exact number of tuples of values (a proportion of all the possible tuples, each
 * tuple being drawn uniformly). The tuples are ordered: two tuples holding the same values in different orders are
 * different tuples. The same seed gives the same lists.
 */
public class ProportionRandomListGenerator {

	/** The number of values: they are taken in offset..offset+nbValues-1. */
	protected final int nbValues;

	/** The number of values of a tuple. */
	protected final int tupleLength;

	protected final Random random;

	public ProportionRandomListGenerator(int nbValues, int tupleLength, long seed) {
		this.nbValues = nbValues;
		this.tupleLength = tupleLength;
		this.random = new Random(seed);
	}

	/**
	 * Returns nbTuples tuples drawn at random, whose values are taken in offset..offset+nbValues-1.
	 * 
	 * @param tupleRepetition
	 *            whether a tuple may occur several times in the list
	 * @param valueRepetition
	 *            whether a value may occur several times in a tuple
	 */
	public int[][] selectTuples(int nbTuples, int offset, boolean tupleRepetition, boolean valueRepetition) {
		double nbDistinctTuples = computeNbDistinctTuples(valueRepetition);
		if (nbDistinctTuples == 0 || !tupleRepetition && nbTuples > nbDistinctTuples)
			throw new IllegalArgumentException("cannot draw " + nbTuples + " tuples of " + tupleLength + " values among " + nbValues + ": there are "
					+ (long) nbDistinctTuples + " distinct ones");
		Set<List<Integer>> drawn = new HashSet<List<Integer>>();
		int[][] tuples = new int[nbTuples][];
		for (int i = 0; i < nbTuples; i++) {
			do
				tuples[i] = drawTuple(valueRepetition);
			while (!tupleRepetition && !drawn.add(Arrays.stream(tuples[i]).boxed().collect(Collectors.toList())));
			for (int j = 0; j < tupleLength; j++)
				tuples[i][j] += offset;
		}
		return tuples;
	}

	/**
	 * Returns a tuple of values in 0..nbValues-1, each drawn uniformly (among the values not in the tuple yet,
	 * unless valueRepetition).
	 */
	protected int[] drawTuple(boolean valueRepetition) {
		int[] tuple = new int[tupleLength];
		for (int i = 0; i < tupleLength; i++) {
			boolean repeated;
			do {
				tuple[i] = random.nextInt(nbValues);
				repeated = false;
				for (int j = 0; j < i && !valueRepetition; j++)
					repeated = repeated || tuple[j] == tuple[i];
			} while (repeated);
		}
		return tuple;
	}

	/**
	 * Returns the number of distinct tuples that drawTuple can give.
	 */
	protected double computeNbDistinctTuples(boolean valueRepetition) {
		double nb = 1;
		for (int i = 0; i < tupleLength; i++)
			nb *= valueRepetition ? nbValues : nbValues - i;
		return Math.max(nb, 0);
	}
}
