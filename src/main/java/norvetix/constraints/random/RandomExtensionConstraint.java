package norvetix.constraints.random;

import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * An extension constraint whose forbidden tuples are drawn at random, in runs of successive tuples. A run starts at
 * a tuple drawn uniformly among the tuples of the initial domains, redrawn while it is already forbidden, and goes
 * on with the tuples that follow it in the lexicographic order of the tuples keeping the same index at the fixed
 * position (the order of {@link norvetix.constraints.TupleManager#areSuccessiveTuples}). A run stops when it holds
 * <code>length</code> tuples (one tuple when length is 0 or 1), at the last tuple of that order, at a tuple already
 * forbidden, or when the wanted number of forbidden tuples is reached. The same Random gives the same tuples.
 */
public class RandomExtensionConstraint extends ExtensionConstraint {

	/**
	 * Builds a constraint with nbForbiddenTuples forbidden tuples (all the tuples when there are fewer).
	 * 
	 * @param fixedPosition
	 *            the position of the scope whose index stays the same along a run. Its one caller, the structured
	 *            random problem, gives 0: a run keeps the value of the first variable and advances over the others,
	 *            the last one changing first.
	 * @param length
	 *            the number of successive tuples of a run
	 */
	public RandomExtensionConstraint(Problem problem, Variable[] scope, long nbForbiddenTuples, Random random, int fixedPosition, int length) {
		super(problem, scope, drawForbiddenTuples(scope, nbForbiddenTuples, random, fixedPosition, length), false);
	}

	/**
	 * Returns the forbidden tuples, as tuples of values.
	 */
	private static int[][] drawForbiddenTuples(Variable[] scope, long nbForbiddenTuples, Random random, int fixedPosition, int length) {
		int[] sizes = new int[scope.length];
		double nbTuples = 1;
		for (int i = 0; i < scope.length; i++) {
			sizes[i] = scope[i].getDomain().getMaximumSize();
			nbTuples *= sizes[i];
		}
		long nb = (long) Math.min(nbForbiddenTuples, nbTuples);
		Set<int[]> forbidden = new TreeSet<int[]>(Toolkit.lexicographicComparator);
		while (forbidden.size() < nb) {
			int[] tuple = new int[scope.length];
			for (int i = 0; i < tuple.length; i++)
				tuple[i] = random.nextInt(sizes[i]);
			for (int k = 0; k < Math.max(length, 1) && forbidden.size() < nb && forbidden.add(tuple.clone()); k++)
				if (!setNextTuple(tuple, sizes, fixedPosition))
					break;
		}
		int[][] tuples = new int[forbidden.size()][];
		int i = 0;
		for (int[] tuple : forbidden) {
			for (int j = 0; j < tuple.length; j++)
				tuple[j] = scope[j].getDomain().toValue(tuple[j]);
			tuples[i++] = tuple;
		}
		return tuples;
	}

	/**
	 * Moves the tuple to the next one that keeps its index at the fixed position. Returns false when it is the last.
	 */
	private static boolean setNextTuple(int[] tuple, int[] sizes, int fixedPosition) {
		for (int i = tuple.length - 1; i >= 0; i--) {
			if (i == fixedPosition)
				continue;
			if (tuple[i] + 1 < sizes[i]) {
				tuple[i]++;
				return true;
			}
			tuple[i] = 0;
		}
		return false;
	}
}
