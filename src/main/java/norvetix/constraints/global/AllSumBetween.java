package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IEvaluator;

/**
 * This is a/the sum between two constants global constraint.
 */
public class AllSumBetween extends Constraint {
	
	/**
	 * The minimum value of the sum. 
	 */
	protected int min;
	
	public int getMin() {
		return min;
	}
	
	public int getMax() {
		return max;
	}
	
	public void setMin(int min) {
		this.min = min;
	}
	
	public void setMax(int max) {
		this.max = max;
	}
	/**
	 * The maximum value of the sum. 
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
	
	/**
	 * Sets the specified evaluator to be the current one for the constraint; the default evaluator is the identity of the value.
	 */
	public void setEvaluator(IEvaluator evaluator) {
		this.evaluator = evaluator;
	}
	
	/**
	 * Creates a new sum constraint with the specified scope and limits.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 * @param min the minimal value of the sum.
	 * @param max the maximal value of the sum.
	 */
	public AllSumBetween(Problem problem, Variable[] variables, int min, int max) {
		super(problem, variables);
		this.min = min;
		this.max = max;
	}
	
	/**
	 * Both bounds are inclusive. Example with min 3 and max 5: evaluated values 1, 2 give sum 3
	 * and are accepted.
	 */
	@Override
	public final boolean checkRealValues(int[] realValues) {
		int sum = 0;
		for (int i=0; i<realValues.length; i++)
			sum += evaluator.evaluate(involvedVariables[i], realValues[i]);
		if (min <= sum && sum <= max)
			return true;
		return false;
	}
	
	@Override
	public void display() {
		super.display();
		System.out.println("  min = " + min + " max = " + max);
		System.out.println();
	}
}
