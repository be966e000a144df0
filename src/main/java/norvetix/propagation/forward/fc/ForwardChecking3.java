/*
 * Forward-checking filter admitting a constraint only when the superclass admits it and it binds
 * the last past variable; before any assignment, nothing is admitted.
 */
package norvetix.propagation.forward.fc;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;

public class ForwardChecking3 extends ForwardChecking {

	// Redéfinition de la méthode admits(Constraint constraint)
	public boolean admits(Constraint constraint) {
		Variable currentVariable = solver.getVariableManager().getLastPastVariable();
		if (currentVariable == null)
			return false;
		if (super.admits(constraint) && constraint.isBinding(currentVariable)) {
			return true;
		}
		return false;

	}
}
