package norvetix.constraints.global;

import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

/**
 * This is a/the sum global constraint for the binary case.
 */
public abstract class BWeightedSum extends WeightedSum {
	
	/**
	 * Creates a new weighted sum constraint for the binary case with the specified scope, coefficients, relational operator and limit.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 * @param coeffs the coefficients to be applied to variables, in the same order than variables.
	 * @param operator the relational operator, e.g., RelationalOperator.GE.
	 * @param limit the limit of the sum.
	 */
	public BWeightedSum(Problem problem, Variable[] variables, int[] coeffs, PredicateTokens.RelationalOperator operator, int limit) {
		super(problem, variables, coeffs, operator, limit);
		// This check runs only when assertions are enabled, and only against the domains as they
		// are at construction.
		assert controlBooleanVariables();
	}
	
	// Returns true if and only if all involved variables have exactly 0 and 1 as current values.
	private boolean controlBooleanVariables() {
		for (Variable variable : involvedVariables) {
			Domain domain = variable.getDomain();
			if (domain.getCurrentSize() != 2)
				return false;
			if (domain.toValue(0) != 0 || domain.toValue(1) != 1)
				return false;
		}
		return true;
	}
}
