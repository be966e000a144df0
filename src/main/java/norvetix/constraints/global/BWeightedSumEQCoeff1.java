package norvetix.constraints.global;

import norvetix.instance.PredicateTokens;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;

/**
 * This is a/the sum = constant global constraint for the binary case and coefficients equal to 1.
 */
public final class BWeightedSumEQCoeff1 extends BWeightedSum {
	
	/**
	 * Creates a new BWeightedSumEQCoeff1 constraint with the specified scope, coefficients and limit.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 * @param coefficients the coefficients to be applied to variables, in the same order than variables.
	 * @param limit the limit of the sum.
	 */
	public BWeightedSumEQCoeff1(Problem problem, Variable[] variables, int[] coefficients, int limit) {
		super(problem, variables, coefficients, PredicateTokens.RelationalOperator.EQ, limit);
		assert Toolkit.isArrayOnlyContaining(coefficients, 1);
	}
	
	@Override
	public boolean checkRealValues(int[] realValues) {
		int sum = 0;
		for (int i=0; i<realValues.length; i++)
			sum += realValues[i];
		if (sum == limit)
			return true;
		return false;
	}

	/**
	 * Counts fixed variables at 0 (nb0) and at 1 (nb1); diff is the number still unfixed. Unfixed
	 * domains are {0, 1}, so removing index 1 or 0 fixes the variable.
	 */
	@Override
	public boolean isConsistent(Variable variable) {
		int nb0 = 0, nb1 = 0;
		for (int i=0; i<involvedVariables.length; i++) {
			Domain domain = involvedVariables[i].getDomain();
			if (domain.getCurrentSize() == 1) {
				if (domain.getUniqueIndex() == 0)
					nb0++;
				else
					nb1++;
			}
		}
		int diff = involvedVariables.length - nb0 - nb1;
		ForwardPropagationTechnique pt = (ForwardPropagationTechnique)problem.getSolver().getCurrentPropagationTechnique();
		
		// Fails if nb1 > limit or nb1 + diff < limit. Filters nothing while the limit lies
		// strictly between the two.
		if (nb1 <= limit && nb1 + diff >= limit)
			if (nb1 < limit && nb1 + diff > limit) 
				return true; // we do nothing in this case
			else if (nb1 == limit) {
				// The limit is already reached, so every unfixed future variable is set to 0.
				// Example: limit 2 with two variables fixed to 1.
				for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
					Domain futureDomain = futureVariable.getDomain();
					if (futureDomain.getCurrentSize() != 1) {
						futureDomain.removeElementAt(1);
						pt.getPropagationSet().updateAfterEffectiveRevisionOf(this, futureVariable, 1);
					}
				}
				return true;
			}
			else {
				// Only setting every unfixed variable to 1 can reach the limit. Example: limit 3,
				// nb1 = 1, diff = 2.
				assert nb1 + diff == limit;
				for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
					Domain futureDomain = futureVariable.getDomain();
					if (futureDomain.getCurrentSize() != 1) {
						futureDomain.removeElementAt(0);
						pt.getPropagationSet().updateAfterEffectiveRevisionOf(this, futureVariable, 1);
					}
				}
				return true;
			}
		else {
			pt.incrementNbFailuresOf(this, variable, 1);
			return false;
		}
	}
}
