package norvetix.solvers.systematic.decomposers;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of the variables of a problem: the consecutive variables whose ids go from a first id to a last one. The
 * constraints of the part are those whose scope lies within it.
 */
public class Decomposer {

	/** The ids of the first and the last variable of the part. */
	protected final int firstId, lastId;

	/** The constraints whose variables all belong to the part. */
	protected final Constraint[] constraints;

	public Decomposer(Problem problem, int firstId, int lastId) {
		this.firstId = firstId;
		this.lastId = lastId;
		List<Constraint> list = new ArrayList<Constraint>();
		for (Constraint constraint : problem.getConstraints()) {
			boolean within = true;
			for (Variable variable : constraint.getInvolvedVariables())
				within = within && firstId <= variable.getId() && variable.getId() <= lastId;
			if (within)
				list.add(constraint);
		}
		constraints = list.toArray(new Constraint[0]);
	}
}
