package norvetix.solvers.systematic.decomposers;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;

/**
 * A part (see {@link Decomposer}) whose constraints must be satisfied: a Max-CSP search may violate only the
 * constraints that link several parts.
 */
public class Decomposer2 extends Decomposer {

	public Decomposer2(Problem problem, int firstId, int lastId) {
		super(problem, firstId, lastId);
	}

	/**
	 * Returns true iff no constraint of the part whose variables are all assigned is violated.
	 */
	public boolean isSatisfied() {
		for (Constraint constraint : constraints)
			if (constraint.getVariableManager().areAllPastVariables() && !constraint.seekSupport())
				return false;
		return true;
	}
}
