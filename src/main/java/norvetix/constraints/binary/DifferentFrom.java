/*
 * Binary constraint satisfied when its two variables take different values, checked directly on
 * the real values and written as a ne predicate over the two variable names.
 */
package norvetix.constraints.binary;

import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * x0 != x1.
 */
public class DifferentFrom extends BinaryConstraint {

	public DifferentFrom(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		return realValues[0] != realValues[1];
	}

	public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
		return PredicateTokens.ne(variableNames[0], variableNames[1]);
	}
}
