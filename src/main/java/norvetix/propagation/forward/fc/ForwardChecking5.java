/*
 * Forward-checking filter admitting a constraint only when the superclass admits it and it has at
 * least one past variable.
 */
package norvetix.propagation.forward.fc;

import norvetix.constraints.Constraint;

public class ForwardChecking5 extends ForwardChecking {

	// Redéfinition de la méthode admits(Constraint constraint)
	public boolean admits(Constraint constraint) {
		if (super.admits(constraint) && constraint.getNbPastVariables() > 0)
			return true;
		return false;

	}
}
