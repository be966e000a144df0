package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * This is a/the AllNotEqual global constraint.
 */
public class AllNotEqual extends Constraint {
	
	/**
	 * Creates a new AllNotEqual with the specified scope.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 */
	public AllNotEqual(Problem problem, Variable[] variables) {
		super(problem, variables);
	}
	
	@Override
	public int getNbMaxConflictsUpperBoundFor(Variable variable, int index) {
		return 1;
	}
	
	/**
	 * Satisfied as soon as two neighbouring values differ, which means not all values are equal.
	 * An empty or one-value tuple is rejected.
	 */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		for (int i=0; i<realValues.length - 1; i++)
			if (realValues[i] != realValues[i+1])
				return true;
		return false;
	}
	
	public static String getPredicateExpression(String []variableNames, String []constantNames) {
		return PredicateTokens.not(PredicateTokens.eq(variableNames));
	}	
}
