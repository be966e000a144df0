/*
 * Linear constraint: each real value is multiplied by its coefficient, the products are summed,
 * and the sum is compared with the limit by the stored operator; constants are reported as the
 * coefficients followed by the limit.
 */
package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.instance.PredicateTokens.RelationalOperator;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * The sum of coeffs[i] * x_i compared with a limit by a relational operator.
 */
public class WeightedSum extends Constraint {

	protected int[] coeffs;

	protected RelationalOperator operator;

	protected int limit;

	public WeightedSum(Problem problem, Variable[] variables, int[] coeffs, RelationalOperator operator, int limit) {
		super(problem, variables);
		this.coeffs = coeffs;
		this.operator = operator;
		this.limit = limit;
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		// Each product and the sum are kept in long, so no single product overflows int; coeffs
		// {2, 3} and values {4, 5} give 8 + 15 = 23.
		long sum = 0;
		for (int i = 0; i < realValues.length; i++)
			sum += (long) coeffs[i] * realValues[i];
		switch (operator) {
		case LT:
			return sum < limit;
		case LE:
			return sum <= limit;
		case GE:
			return sum >= limit;
		case GT:
			return sum > limit;
		case EQ:
			return sum == limit;
		// Every operator not matched above is treated as inequality with the limit.
		default:
			return sum != limit;
		}
	}

	/**
	 * Returns the coefficients, then the limit.
	 */
	@Override
	public String[] getNamesOfConstants(int mode) {
		String[] constants = new String[coeffs.length + 1];
		for (int i = 0; i < coeffs.length; i++)
			constants[i] = Integer.toString(coeffs[i]);
		constants[coeffs.length] = Integer.toString(limit);
		return constants;
	}
}
