package norvetix.constraints.ternary;

import norvetix.constraints.Constraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * x1 - k <= x0 <= x2 + k: the first variable lies in the interval given by the two others, widened by k.
 */
public class IntervalConstraint extends Constraint {

	private final int k;

	public IntervalConstraint(Problem problem, Variable[] variables, int k) {
		super(problem, variables);
		this.k = k;
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		return realValues[1] - k <= realValues[0] && realValues[0] <= realValues[2] + k;
	}

	/**
	 * Returns k.
	 */
	@Override
	public String[] getNamesOfConstants(int mode) {
		return new String[] { Integer.toString(k) };
	}

	public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
		return PredicateTokens.and(PredicateTokens.le(PredicateTokens.sub(variableNames[1], constantNames[0]), variableNames[0]),
				PredicateTokens.le(variableNames[0], PredicateTokens.add(variableNames[2], constantNames[0])));
	}
}
