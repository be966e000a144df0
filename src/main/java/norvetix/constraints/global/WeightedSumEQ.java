package norvetix.constraints.global;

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
}
