/*
 * Max-CSP lower-bound filtering: go rebuilds the constraint partition, sums each future variable's
 * minimum inconsistency count into sumMnis and fails once distance plus that sum reaches
 * upperBound. Otherwise propagate removes values whose own count pushes the bound over, turns
 * those removals into new unsupported values and updated counts, and repeats until a pass removes
 * nothing or the bound is reached. The counts in nbInconsistencies, inconsistent and aic, and the
 * propagationSet, are shared across these steps and must stay in sync.
 */
package norvetix.propagation.forward.maxCSP;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.propagationSets.NewPropagationSet;
import norvetix.solvers.Solver;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.elements.Elements;

public class MRDAC extends MaxCSPPropagationTechnique {

	// ***********************************************************************
	// ***** Variables d'instances [MRDAC]
	// ***********************************************************************

	/** Référence à la propagationSet */
	protected NewPropagationSet propagationSet;

	// ***********************************************************************
	// ***** Initialisation [MRDAC]
	// ***********************************************************************

	// Redéfinition de la méthode attachTo(Solver solver) de la classe
	// MaxCSPPropagationTechnique
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		// Narrows the inherited set to NewPropagationSet so getFirstVariable and remove(0) can be
		// used; the inherited set must be of that type.
		propagationSet = (NewPropagationSet) super.propagationSet;
	}

	// ***********************************************************************
	// ***** Filtrages avec MRDAC [MRDAC]
	// ***********************************************************************

	// -----------------------------------------------------------------------
	// ----- Méthodes de filtrages [MRDAC]
	// -----------------------------------------------------------------------

	// Calcul la valeur min. du nb. v-mni de la partition pour la variable
	// donnée
	protected int computeMniOf(Variable variable, boolean recomputeNbInconsistencies) {
		return partitionOfConstraints.computeMinMaxNbInconsistenciesOf(variable, recomputeNbInconsistencies);
	}

	// Calcul la somme des nb. v-mni de la partition, et retourne false si la
	// distance de coupure est atteinte
	protected boolean computeSumMnis(boolean recomputeNbInconsistencies) {
		sumMnis = 0;
		Variable greatestImpactVariable = null;
		// Starts at -1 so the first variable always becomes the candidate, which keeps
		// greatestImpactVariable non-null when the bound check below fires.
		long greatestImpact = -1;
		VariableManager vm = solver.getVariableManager();
		for (Variable variable = vm.getFirstFutureVariable(); variable != null; variable = vm
				.getNextFutureVariableAfter(variable)) {
			sumMnis += computeMniOf(variable, recomputeNbInconsistencies);
			long impact = nbInconsistencies[variable.getId()][minNbInconsistenciesIndex[variable.getId()]];
			if (impact > greatestImpact) {
				greatestImpactVariable = variable;
				greatestImpact = impact;
			}
			// Example: distance 2, mins 1 then 3, upperBound 6: after the second variable 2+4=6,
			// so the variable with min 3 gets its weighted degree raised, the set is cleared and
			// false returned.
			if (distance + sumMnis >= upperBound) {
				greatestImpactVariable.incrementWeightedDegree();
				propagationSet.clear();
				return false;
			}
		}
		return true;
	}

	protected int computeOffset(Variable variable, int index) {
		// Hook for an extra per-value cost; here the pruning test reduces to base + t[index].
		return 0;
	}

	// Mets à jour les structures de données suite aux nouvelles suppressions de
	// valeurs
	protected void updateStructuresFromRemovals() {
		Variable[] variables = solver.getVariables();
		while (propagationSet.size() > 0) {
			Variable revisedVariable = propagationSet.getFirstVariable();
			propagationSet.remove(0);
			for (Constraint constraint : revisedVariable.getInvolvingConstraints()) {
				// Constraints whose variables are all past no longer take part in future counts.
				if (constraint.getVariableManager().areAllPastVariables())
					continue;
				int i = constraint.getId();
				Variable partitionVariable = variables[partitionOfConstraints.getMembershipOf(i)];
				int[] t = nbInconsistencies[partitionVariable.getId()];

				for (int j = 0; j < constraint.getNbInvolvedVariables(); j++) {
					Variable variable = constraint.getInvolvedVariable(j);
					if (!variable.isAssigned() && variable != revisedVariable
							&& revisionManager.mustBeRevised(constraint, variable)) {
						Elements elements = variable.getDomain().getElements();
						for (int index = elements.getFirstPresent(); index != -1; index = elements
								.getNextPresent(index)) {
							// The inconsistent flag stops a value from being counted twice across
							// repeated revisions.
							if (!inconsistent[i][j][index] && !supportManager.seekNextSupport(i, j, index)) {
								inconsistent[i][j][index] = true;
								aic[variable.getId()][index]++;
								// Only the variable owning the constraint in the partition has its
								// count raised, by the constraint weight; aic is raised for every
								// variable.
								if (variable == partitionVariable) {
									t[index] += constraint.getWeight();
								}
							}
						}
					}
				}
			}
		}
	}

	// Propage les modifications de domaines
	protected boolean propagate() {
		assert propagationSet.size() == 0;
		do {
			VariableManager vm = solver.getVariableManager();
			for (Variable variable = vm.getFirstFutureVariable(); variable != null; variable = vm
					.getNextFutureVariableAfter(variable)) {
				int[] t = nbInconsistencies[variable.getId()];
				// Base is the bound without this variable's own minimum, so base + t[index] is the
				// bound if that value were chosen.
				int base = distance + sumMnis - t[minNbInconsistenciesIndex[variable.getId()]];
				// If even the worst value stays under the bound, no value can be pruned and the
				// scan is skipped. Example: distance 1, sumMnis 4, min 1, max 3, upperBound 6
				// gives base 4; 4+3 reaches 6, so values with count 2 or more are removed.
				if (base + t[maxNbInconsistenciesIndex[variable.getId()]] >= upperBound) {
					Domain domain = variable.getDomain();
					int domainSizeBefore = domain.getCurrentSize();
					Elements elements = domain.getElements();
					for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
						assert t[index] == partitionOfConstraints.computeNbInconsistenciesFor(variable, index);
						if (base + t[index] + computeOffset(variable, index) >= upperBound)
							domain.removeElementAt(index);
					}
					if (domainSizeBefore > domain.getCurrentSize()) {
						if (domain.isEmpty()) {
							// A wiped-out domain raises that variable's weight and fails at once,
							// emptying the set for the next call.
							variable.incrementWeightedDegree();
							propagationSet.clear();
							return false;
						}
						propagationSet.add(variable);
					}
				}
			}
			if (propagationSet.size() == 0) // Si aucun domaine n'a été modifié
				return true;
			updateStructuresFromRemovals();
		} while (computeSumMnis(false));
		return false;
	}

	// Méthode go à exécuter lors de l'appel des méthodes checkConsistency...
	public boolean go(boolean assignmentEvent) {
		partitionOfConstraints.initialize(assignmentEvent);
		// Propagation runs only if the fresh sum of minima stays under the bound.
		boolean consistent = computeSumMnis(true) && propagate();
		assert (!consistent || control());
		return consistent;
	}
}
