package norvetix.constraints.global;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * The sum of the evaluated values of the scope equal to a constant: a sum between the same minimum and maximum.
 */
public class AllSumEqualTo extends AllSumBetween {

	public AllSumEqualTo(Problem problem, Variable[] variables, int sum) {
		super(problem, variables, sum, sum);
	}
}
