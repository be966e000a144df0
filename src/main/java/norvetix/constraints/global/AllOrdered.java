/*
 * Requires the values of the scope to be non-decreasing in scope order. A full tuple is checked on
 * neighbouring pairs only. Propagation from a singleton domain prunes each other future domain
 * against its value, by the side of the singleton on which that variable sits. It then recurses on
 * any domain it has just reduced to one value.
 */
package norvetix.constraints.global;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

/**
 * This is a/the AllOrdered global constraint.
 */
public class AllOrdered extends AllCompatible {
	
	/**
	 * Creates a new AllOrdered with the specified scope.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 */
	public AllOrdered(Problem problem, Variable[] variables) {
		super(problem, variables);
	}
	
	@Override
	protected boolean isCompatible(Variable x, int a, Variable y, int b) {
		if (a <= b)
			return true;
		return false;
	}
	
	/**
	 * Checking only adjacent pairs suffices because <= is transitive along the scope.
	 */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		for (int i=0; i<realValues.length-1; i++)
			if (!isCompatible(involvedVariables[i], realValues[i], involvedVariables[i+1], realValues[i+1]))
				return false;
		return true;
	}
		
	@Override
	protected Variable tryRemovalsFrom(Domain singletonDomain) {
		Variable singletonVariable = singletonDomain.getVariable();
		int singletonValue = singletonDomain.getUniqueValue();
		int singletonVariablePosition = getPositionOf(singletonVariable);
		for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
			Domain futureDomain = futureVariable.getDomain();
			int futureVariablePosition = getPositionOf(futureVariable);
			if (futureDomain != singletonDomain) {
				int sizeBefore = futureDomain.getCurrentSize();
				for (int index=futureDomain.getFirstValidIndex(); index != -1; index=futureDomain.getNextValidIndexAfter(index)) {
					int futureValue = futureDomain.toValue(index);
					
					// An earlier variable must not exceed the singleton's value, and a later one
					// must not fall below it. For example, with 5 bound at position 2, {3,6} at
					// position 0 loses 6 and {4,7} at position 4 loses 4.
					if (futureVariablePosition < singletonVariablePosition) {
						if (!isCompatible(futureVariable, futureValue, singletonVariable, singletonValue)) {
							futureDomain.removeElementAt(index, this);
						}
					}
					else {
						if (!isCompatible(singletonVariable, singletonValue, futureVariable, futureValue)) {
							futureDomain.removeElementAt(index, this);
						}
					}
				}
				// Returns the first variable wiped out, which ends the propagation.
				if (futureDomain.getCurrentSize() == 0)
					return futureVariable;
				// The size comparison limits recursion to domains this call has just reduced to
				// one value, not ones that were already singletons.
				if (futureDomain.getCurrentSize() == 1 && futureDomain.getCurrentSize() != sizeBefore) {
					Variable v = tryRemovalsFrom(futureDomain);
					if (v != null)
						return v;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null whatever names are given.
	 */
	public static String getPredicateExpression(String []variableNames, String []constantNames) {
		return null;
	}
}
