package norvetix.propagation.forward.maxCSP;

import norvetix.solvers.Solver;
import norvetix.solvers.systematic.DecomposerSolver;
import norvetix.solvers.systematic.decomposers.Decomposer;
import norvetix.solvers.systematic.decomposers.Decomposer2;

public class MRDAC2 extends MRDAC {

	// ***********************************************************************
	// ***** Variables d'instances [MRDAC2]
	// ***********************************************************************

	/** Décomposeurs de l'algorithme de résolution du problème */
	private Decomposer[] decomposers;

	// ***********************************************************************
	// ***** Initialisation [MRDAC2]
	// ***********************************************************************

	// Redéfinition de la méthode attachTo de la classe MRDAC
	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		// Requires a DecomposerSolver; any other solver makes the cast fail.
		this.decomposers = ((DecomposerSolver) solver).getDecomposers();
	}

	// ***********************************************************************
	// ***** Filtrages avec MRDAC2 [MRDAC2]
	// ***********************************************************************

	// Redéfinition de la méthode propagate
	@Override
	protected boolean propagate() {
		// Decomposers are checked only after the base propagation succeeds.
		if (!super.propagate())
			return false;
		int level = ((DecomposerSolver) solver).getLevel();
		// Every decomposer from the current level down to 0 must be satisfied; each one there must
		// be a Decomposer2.
		for (int i = level; i >= 0; i--) {
			if (!((Decomposer2) decomposers[i]).isSatisfied())
				return false;
		}
		return true;
	}

}
