package norvetix.tools;

import norvetix.problem.Variable;

/**
 * Gives the weight that a value of a variable brings to a sum.
 */
public interface IEvaluator {

	/**
	 * Returns the weight of the given value of the given variable.
	 */
	public int evaluate(Variable variable, int value);
}
