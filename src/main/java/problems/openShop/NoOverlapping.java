package problems.openShop;

import norvetix.constraints.binary.BinaryConstraintWithTwoIntegers;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
* This constraint forbids two tasks, given by their start times and durations, to overlap.
*/
public class NoOverlapping extends BinaryConstraintWithTwoIntegers {
	
	/**
	 * Creates a new constraint for the specified problem in order to combine the specified variables w.r.t. the specified values.
	 * @param problem  a reference to the problem wherein the constraint appears.
	 * @param variables  the variables involved in the constraint.
	 * @param duration0  the duration of the task associated with the first variable.
	 * @param duration1  the duration of the task associated with the second variable.
	 */
	
	public NoOverlapping(Problem problem, Variable[] variables, int duration0, int duration1) {
		super(problem, variables, duration0, duration1);
	}
	
	@Override
	public final boolean checkRealValues(int[] realValues) {
		// The tasks overlap when each starts before the other ends. Touching is allowed: starts 0
		// and 3 with duration0 = 3 are accepted.
		if(
			(realValues[1] + value1 > realValues[0]) && 
			(realValues[0] + value0 > realValues[1])
		) return false;
		return true;
	}
	
	public static String getPredicateExpression(String[] variableNames, String[] constantNames) {
		return PredicateTokens.or(PredicateTokens.le(PredicateTokens.add(variableNames[0], constantNames[0]), variableNames[1]),
				PredicateTokens.le(PredicateTokens.add(variableNames[1], constantNames[1]), variableNames[0]));
	}
}
