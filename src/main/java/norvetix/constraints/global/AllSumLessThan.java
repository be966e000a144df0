package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IEvaluator;

/**
 * This is a/the sum less than or equal to a constant global constraint.
 */
public class AllSumLessThan extends Constraint {
	
	/**
	 * the upper bound. 
	 */
	protected int max;
	
	/**
	 * The current evaluator of the constraint: the default evaluator is the identity of the value, but this can modified.
	 */
	protected IEvaluator evaluator = new IEvaluator() {
		@Override
		public int evaluate(Variable variable, int value) {
			return value;
		}
	};
	
	public int getMax() {
		return max;
	}
	
	public void setMax(int max) {
		this.max = max;
	}
	/**
	 * Creates a new sum constraint with the specified scope and limit.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 * @param max the upper bound of the sum.
	 */
	public AllSumLessThan(Problem problem, Variable[] variables, int max) {
		super(problem, variables);
		this.max = max;
	}
	
	/**
	 * The bound is inclusive: a sum equal to max is accepted.
	 */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		int sum = 0;
		for (int i=0; i<realValues.length; i++)
			sum += evaluator.evaluate(involvedVariables[i], realValues[i]);
		if (sum <= max)
			return true;
		return false;
	}
	
	@Override
	public void display() {
		super.display();
		System.out.println("  max = " + max);
		System.out.println();
	}
}
