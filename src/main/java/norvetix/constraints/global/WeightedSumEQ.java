package norvetix.constraints.global;

import norvetix.instance.PredicateTokens;
import norvetix.instance.PredicateTokens.RelationalOperator;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * The sum of coeffs[i] * x_i equal to a limit.
 */
public class WeightedSumEQ extends WeightedSum {

	public WeightedSumEQ(Problem problem, Variable[] variables, int[] coeffs, int limit) {
		super(problem, variables, coeffs, RelationalOperator.EQ, limit);
	}

	/**
	 * Returns the left-nested sum of the terms equal to the limit, the constants being the coefficients then the
	 * limit; a coefficient of 1 is not written, e.g. <code>eq(add(add(X0,mul(2,X1)),X2),15)</code>.
	 */
	public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
		String sum = null;
		for (int i = 0; i < variableNames.length; i++) {
			String term = constantNames[i].equals("1") ? variableNames[i] : PredicateTokens.mul(constantNames[i], variableNames[i]);
			sum = sum == null ? term : PredicateTokens.add(sum, term);
		}
		return PredicateTokens.eq(sum, constantNames[variableNames.length]);
	}
}
