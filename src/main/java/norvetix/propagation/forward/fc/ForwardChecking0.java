package norvetix.propagation.forward.fc;

import norvetix.constraints.Constraint;
import norvetix.solvers.Solver;

public class ForwardChecking0 extends ForwardChecking {

	// Redéfinition de la méthode attachTo(Solver solver)
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		// Several passes are enabled only when bound consistency is set.
		multiPass = boundConsistency;
	}

	// Redéfinition de la méthode admits(Constraint constraint)
	public boolean admits(Constraint constraint) {
		// Admits only constraints left with exactly one future variable.
		if (constraint.getNbFutureVariables() == 1)
			return true;
		return false;
	}
}
