package problems.selection;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * The abstraction of a bound on the objects selected in the union of two categories, from the numbers n1 and n2 of
 * objects selected in each category. At most min(s, n1, n2) selected objects lie in both categories, where s is the
 * number of objects shared by the categories, so at least n1 + n2 - min(s, n1, n2) objects of the union are
 * selected: the constraint holds iff this least number does not exceed the bound.
 */
public class Abstract2CategoriesConstraint extends Constraint {

	private final int max, nbSharedObjects;

	public Abstract2CategoriesConstraint(Problem problem, Variable variable1, Variable variable2, int max, int nbSharedObjects) {
		super(problem, new Variable[] { variable1, variable2 });
		this.max = max;
		this.nbSharedObjects = nbSharedObjects;
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		int n1 = realValues[0], n2 = realValues[1];
		return n1 + n2 - Math.min(nbSharedObjects, Math.min(n1, n2)) <= max;
	}
}
