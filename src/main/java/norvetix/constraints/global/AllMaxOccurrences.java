package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.Arrays;

/**
 * This is a/the global constraint bounding the number of occurrences of each value.
 */
public class AllMaxOccurrences extends Constraint {

	/**
	 * The maximal number of occurrences (all values considered). 
	 */
	private int max;
	
	/**
	 * The number of values considered. 
	 */
	private int nbValues;
	
	/**
	 * Creates a new global constraint MaxOccurrences.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 * @param max the greatest number of occurrences.
	 * @param nbValues the number of values considered.
	 */
	public AllMaxOccurrences(Problem problem, Variable[] variables, int max, int nbValues) {
		// One counter is kept per value, so every real value checked must lie in 0..nbValues-1.
		super(problem, variables);
		this.max = max;
		this.nbValues = nbValues;
		this.counters = new int[nbValues];
	}
	
	/**
	 * An array to count the occurrences of each considered value. 
	 */
	protected int[] counters;

	
	/**
	 * This method must be called for each value of the tuple to be checked. This method allows the maximal number of occurrences to be tested for each value.
	 * Attention: This method considers the real value rather than the index of the value in the domain. 
	 * @param index the value to be considered.
	 * @return <code>true</code> if the number of occurrences of the value does not exceed the maximum, and <code>false</code> otherwise;
	 */
	protected boolean updateCountersFor(int index) {
		// The real value is used directly as the array index.
		counters[index]++;
		if (counters[index] <= max)
			return true;
		return false;
	}
	
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The counters are shared between calls, so they must be cleared before each tuple.
		Arrays.fill(counters, 0);
		// Example with max = 2: the tuple (1,1,1) raises counters[1] to 3 on the third value and
		// is rejected.
		for (int i=0; i<realValues.length; i++)
			if (!updateCountersFor(realValues[i]))
				return false;
		return true;
	}
}
