package norvetix.constraints.global;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * This is a/the no overlapping global constraint.
 */
public abstract class AllNoOverlappingConstraint extends AllCompatible {
	
	/**
	 * An array containing the lengths of the no-overlapping objects, ordered from the first one to the last one.
	 */
	private int[] lengths;
	
	/**
	 * Creates a new NoOverlappingConstraint with the specified scope and the specified lengths.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint, ordered from the first object to the last one.
	 * @param lengths an array containing the lengths of the no-overlapping objects, ordered from the first one to the last one.
	 */
	public AllNoOverlappingConstraint(Problem problem, Variable[] variables, int[] lengths) {
		super(problem, variables);
		this.lengths = lengths;
	}
	
	/**
	 * Returns the lengths of the object whose origin is represented by the specified variable.
	 * @param variable the variable whose length is required.
	 * @return the lengths of the object whose origin is represented by the specified variable.
	 */
	private int getLengthOf(Variable variable) {
		// Lengths follow scope order, so the variable's position in the scope selects its length.
		return lengths[getPositionOf(variable)];
	}
	
	@Override
	protected boolean isCompatible(Variable x, int a, Variable y, int b) {
		// Objects occupy [a, a+length) and [b, b+length); they conflict only if each starts before
		// the other ends. With x at 2 of length 3, y at 4 overlaps and y at 5 does not, so
		// touching ends are allowed.
		if (a+getLengthOf(x) > b && b+getLengthOf(y) > a)
			return false;
		return true;
	}
}
