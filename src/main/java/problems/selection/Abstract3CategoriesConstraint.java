package problems.selection;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * The abstraction of a bound on the objects selected in the union of three categories, from the numbers n1, n2 and
 * n3 of objects selected in each category and the numbers of objects shared by the categories (s12, s13, s23 by
 * two of them, s123 by all three). The constraint holds iff the least number of selected objects in the union, over
 * every way of placing the selected objects in the regions of the three categories that respects the sizes of the
 * shared regions, does not exceed the bound.
 */
public class Abstract3CategoriesConstraint extends Constraint {

	private final int max, nbSharedObjects12, nbSharedObjects13, nbSharedObjects23, nbSharedObjects123;

	public Abstract3CategoriesConstraint(Problem problem, Variable variable1, Variable variable2, Variable variable3, int max, int nbSharedObjects12,
			int nbSharedObjects13, int nbSharedObjects23, int nbSharedObjects123) {
		super(problem, new Variable[] { variable1, variable2, variable3 });
		this.max = max;
		this.nbSharedObjects12 = nbSharedObjects12;
		this.nbSharedObjects13 = nbSharedObjects13;
		this.nbSharedObjects23 = nbSharedObjects23;
		this.nbSharedObjects123 = nbSharedObjects123;
	}

	/**
	 * Returns the least number of selected objects in the union. With t123 selected objects in the three categories
	 * and t12, t13, t23 in exactly two of them, the union holds n1 + n2 + n3 - t12 - t13 - t23 - 2 * t123 objects;
	 * t123 and t12 are enumerated, and t13 and t23 are then taken as large as the regions and the counts allow.
	 */
	private int computeLeastUnion(int n1, int n2, int n3) {
		int best = 0;
		for (int t123 = 0; t123 <= Math.min(nbSharedObjects123, Math.min(n1, Math.min(n2, n3))); t123++) {
			int m1 = n1 - t123, m2 = n2 - t123, m3 = n3 - t123;
			for (int t12 = 0; t12 <= Math.min(nbSharedObjects12 - nbSharedObjects123, Math.min(m1, m2)); t12++) {
				int t13t23 = Math.min(Math.min(nbSharedObjects13 - nbSharedObjects123, m1 - t12) + Math.min(nbSharedObjects23 - nbSharedObjects123, m2 - t12), m3);
				best = Math.max(best, t12 + t13t23 + 2 * t123);
			}
		}
		return n1 + n2 + n3 - best;
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		return computeLeastUnion(realValues[0], realValues[1], realValues[2]) <= max;
	}
}
