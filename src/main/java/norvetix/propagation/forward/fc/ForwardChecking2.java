/*
 * Forward-checking filter that, once attached, copies boundConsistency into multiPass and admits a
 * constraint only when the superclass admits it and it binds the most recently assigned variable.
 */
package norvetix.propagation.forward.fc;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;

public class ForwardChecking2 extends ForwardChecking {

	// Redéfinition de la méthode attachTo(Solver solver)
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		multiPass = boundConsistency;
	}

	// Redéfinition de la méthode admits(Constraint constraint)
	public boolean admits(Constraint constraint) {
		Variable currentVariable = solver.getVariableManager().getLastPastVariable();
		// Before any variable is assigned there is no last past variable, so no constraint is
		// admitted.
		if (currentVariable == null)
			return false;
		if (super.admits(constraint) && constraint.isBinding(currentVariable)) {
			return true;
		}
		return false;

	}
}
