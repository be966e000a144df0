/*
 * Binary constraint satisfied when the absolute difference of its two values equals k; the
 * predicate form rebuilds that test, reading k from the first constant name.
 */
package norvetix.constraints.binaryWithInteger;

import norvetix.constraints.binary.BinaryConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * |x0 - x1| = k.
 */
public class DifferenceEqualTo extends BinaryConstraint {

	private final int k;

	public DifferenceEqualTo(Problem problem, Variable[] variables, int k) {
		super(problem, variables);
		this.k = k;
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		// Order does not matter: values 3 and 7 with k = 4 give |3 - 7| = 4, satisfied, as do 7
		// and 3.
		return Math.abs(realValues[0] - realValues[1]) == k;
	}

	/**
	 * Returns k.
	 */
	@Override
	public String[] getNamesOfConstants(int mode) {
		return new String[] { Integer.toString(k) };
	}

	public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
		return PredicateTokens.eq(PredicateTokens.abs(PredicateTokens.sub(variableNames[0], variableNames[1])), constantNames[0]);
	}
}
