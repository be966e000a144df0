package norvetix.propagation.forward.maxCSP;

import norvetix.constraints.Constraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

/**
 * Max-CSP filtering that rebuilds the constraint partition at every call and prunes values whose
 * lower bound reaches the upper bound, in one pass.
 */
public class MaxCSPOnePass extends ForwardPropagationTechnique {

	// ***********************************************************************
	// ***** Variables d'instances [MaxCSPOnePass]
	// ***********************************************************************

	/** La borne supérieure */
	private int upperBound;

	/** Les incohérences courantes : true signifie incohérence */
	private boolean inconsistent[][][];

	/** Le nb. d'incohérences détectées pour chaque valeur de chaque variable */
	private int nbDetectedInconsistencies[][];

	/** Les index des valeurs ayant le moins et le plus d'incohérences détectées */
	private int minDetectedInconsistencies[];
	private int maxDetectedInconsistencies[];

	/** La somme des mnis */
	private int sumMni;

	/** La profondeur de la dernière initialisation */
	private int lastInitDepth;

	/** La partition des contraintes */
	private ConstraintPartition constraintPartition;

	// ***********************************************************************
	// ***** Structure de données [MaxCSPOnePass]
	// ***********************************************************************

	/**
	 * Classe permettant de maintenir la partition actuelle des contraintes
	 * découlant du mrdac
	 */
	class ConstraintPartition {

		/**
		 * membership[i] désigne la variable associée à la ième contrainte (ou
		 * -1 si la contrainte appartient au passé)
		 */
		int[] membership;

		/** next[i] indique l'ID de la prochaine contrainte de la même partition */
		int[] next;

		/**
		 * head[i] indique l'ID de la première contrainte de la partition
		 * associée à la ième variable (ou -1 si elle est vide)
		 */
		int[] head;

		/**
		 * size[i] indique le nombre de contraintes de la partition associée à
		 * la ième variable
		 */
		int[] size;

		/** Tête de la partition des contraintes du passé */
		int pastHead;

		/** Le nombre de contraintes de la partition du passé */
		int nbPastConstraints;

		/**
		 * Le nombre de contraintes violées de la partition du passé
		 */
		int nbViolatedPastConstraints;

		/**
		 * Crée une partition initialement vide respectant le nombre de
		 * variables et de contraintes tout juste spécifié
		 * 
		 * @param nbVariables
		 *            nombre de variables du problème
		 * @param nbConstraints
		 *            nombre de contraintes du problème
		 */
		ConstraintPartition(int nbVariables, int nbConstraints) {
			// membership and next are indexed by constraint id, head and size by variable id; each
			// partition is a singly linked list threaded through next.
			this.membership = new int[nbConstraints];
			this.next = new int[nbConstraints];
			this.head = new int[nbVariables];
			this.size = new int[nbVariables];
		}

		private Variable getFirstLexicoVariableIn(Constraint constraint) {
			Variable var = null;
			for (Variable variable : constraint.getInvolvedVariables()) {
				if (!variable.isAssigned() && (var == null || variable.getId() < var.getId()))
					var = variable;
			}
			return var;
		}

		/**
		 * Initialise la partition en associant chaque contrainte à une variable
		 * non affectée, ou à la partition du passé si toutes ses variables sont
		 * affectées
		 */
		void init() {
			// Everything is reset at each call, so nothing carries over from another depth.
			Arrays.fill(head, -1);
			Arrays.fill(size, 0);
			this.pastHead = -1;
			this.nbPastConstraints = 0;
			this.nbViolatedPastConstraints = 0;
			int cpt;
			for (Constraint constraint : solver.getConstraints()) {
				// Constraints with an unassigned variable go to a variable's list; the rest go to
				// the past list.
				if (!constraint.getVariableManager().areAllPastVariables()) {
					int i = constraint.getId();
					Variable[] involvedVariables = constraint.getInvolvedVariables();
					int positionOfBestVariable = -1;
					double best = -1;
					for (int j = 0; j < involvedVariables.length; j++) {
						if (!involvedVariables[j].isAssigned()) {
							cpt = 0;
							// Values are tested only when revision is needed; otherwise the row is
							// cleared so that stale flags are not counted.
							if (revisionManager.mustBeRevised(constraint, involvedVariables[j])) {
								Elements elements = involvedVariables[j].getDomain().getElements();
								for (int index = elements.getFirstPresent(); index != -1; index = elements
										.getNextPresent(index)) {
									boolean consistent = supportManager.seekNextSupport(i, j, index);
									inconsistent[i][j][index] = !consistent;
									if (!consistent)
										cpt++;

								}
							} else
								Arrays.fill(inconsistent[i][j], false);
							if (best == -1 || (double) cpt / involvedVariables[j].getCurrentDomainSize() > best) {
								positionOfBestVariable = j;
								best = (double) cpt / involvedVariables[j].getCurrentDomainSize();
							}
						}
					}
					Variable bestVariable = involvedVariables[positionOfBestVariable];
					membership[constraint.getId()] = bestVariable.getId();
					// Pushes the constraint onto the head of the chosen variable's list.
					next[constraint.getId()] = head[bestVariable.getId()];
					head[bestVariable.getId()] = constraint.getId();
					size[bestVariable.getId()] += 1;

				} else {
					membership[constraint.getId()] = -1;
					next[constraint.getId()] = this.pastHead;
					this.pastHead = constraint.getId();
					this.nbPastConstraints++;
					// Past constraints without support are violated; their total is the current
					// distance.
					if (!constraint.seekSupport())
						this.nbViolatedPastConstraints++;
				}
			}
			assert control();
		}

		/**
		 * Calcule le nombre d'incohérences impliquant la valeur 'index' de la
		 * variable 'variable'.
		 * 
		 * @param variable
		 *            La variable concernée.
		 * @param index
		 *            L'index de la valeur concernée.
		 * @return Le nombre d'incohérences impliquant la valeur 'index' de la
		 *         variable 'variable'.
		 */
		int computeNbViolatedConstraintsInvolving(Variable variable, int index) {
			Constraint[] constraints = solver.getConstraints();
			int cpt = 0;

			// Only constraints in this variable's partition count, so each constraint adds to at
			// most one variable.
			for (int current = this.head[variable.getId()]; current != -1; current = this.next[current]) {
				if (inconsistent[current][constraints[current].getPositionOf(variable)][index])
					cpt++;
			}
			return cpt;
		}

		// Vérifie la validité de la partition
		private boolean control() {
			// Checks both directions: each listed constraint names its list's variable, and each
			// member is found in its variable's list. Past members must have all variables
			// assigned.
			for (int i = 0; i < head.length; i++) {
				for (int current = head[i]; current != -1; current = next[current]) {
					if (membership[current] != i)
						return false;
				}
			}
			Constraint[] constraints = solver.getConstraints();
			for (int i = 0; i < membership.length; i++) {
				if (membership[i] == -1) {
					if (!constraints[i].getVariableManager().areAllPastVariables())
						return false;
				} else {
					final int variableId = membership[i];
					boolean found = false;
					for (int current = head[variableId]; !found && current != -1; current = next[current])
						if (current == i)
							found = true;
					if (!found)
						return false;
				}
			}
			return true;
		}

		// Affichage de la partition
		@SuppressWarnings("unused")
		private void display() {
			Variable[] variables = solver.getVariables();
			Constraint[] constraints = solver.getConstraints();
			for (int i = 0; i < head.length; i++) {
				System.out.print(variables[i] + " of size " + size[i] + " :");
				for (int current = head[i]; current != -1; current = next[current])
					System.out.print(constraints[current] + " ");
				System.out.println();
			}
		}

	}

	// ***********************************************************************
	// ***** Initialisation [MaxCSPOnePass]
	// ***********************************************************************

	// Redéfinition de la méthode attachTo(Solver solver)
	@Override
	public void attachTo(Solver solver) {
		// Problems with unary constraints are refused before anything is allocated.
		if (solver.getProblem().getNbUnaryConstraints() > 0)
			throw new IncompatiblePropertiesException();
		super.attachTo(solver);
		Constraint[] constraints = solver.getConstraints();
		// inconsistent[c][p][v] flags value index v of the p-th variable of constraint c; rows are
		// sized to the maximum domain so indexes stay valid as domains shrink.
		inconsistent = new boolean[constraints.length][][];
		for (int i = 0; i < inconsistent.length; i++) {
			Variable[] involvedVariables = constraints[i].getInvolvedVariables();
			inconsistent[i] = new boolean[involvedVariables.length][];
			for (int j = 0; j < inconsistent[i].length; j++)
				inconsistent[i][j] = new boolean[involvedVariables[j].getDomain().getMaximumSize()];
		}
		Variable[] variables = solver.getVariables();
		minDetectedInconsistencies = new int[variables.length];
		maxDetectedInconsistencies = new int[variables.length];
		nbDetectedInconsistencies = new int[variables.length][];
		for (int i = 0; i < nbDetectedInconsistencies.length; i++)
			nbDetectedInconsistencies[i] = new int[variables[i].getDomain().getMaximumSize()];
		constraintPartition = new ConstraintPartition(solver.getNbVariables(), solver.getNbConstraints());
	}

	// ***********************************************************************
	// ***** Filtrages avec DAC [MaxCSPOnePass]
	// ***********************************************************************

	// -----------------------------------------------------------------------
	// ----- Méthodes de filtrages [MaxCSPOnePass]
	// -----------------------------------------------------------------------

	// Réinitialise le nb. d'incohérences supportées par la variable donnée
	private int setMni(Variable variable) {
		// Recounts each present value, records the min and max value indexes, and returns the
		// minimum count.
		int[] t = nbDetectedInconsistencies[variable.getId()];
		int bestMinIndex = -1;
		int bestMaxIndex = -1;
		Elements elements = variable.getDomain().getElements();
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			t[index] = constraintPartition.computeNbViolatedConstraintsInvolving(variable, index);
			if (bestMinIndex == -1) {
				bestMinIndex = index;
				bestMaxIndex = index;
			} else if (t[index] < t[bestMinIndex])
				bestMinIndex = index;
			else if (t[index] > t[bestMaxIndex])
				bestMaxIndex = index;
		}
		this.minDetectedInconsistencies[variable.getId()] = bestMinIndex;
		this.maxDetectedInconsistencies[variable.getId()] = bestMaxIndex;
		return t[bestMinIndex];
	}

	// Propage les modifications de domaines
	private boolean propagate() {
		// Removals below are reported to the set with a null constraint, as they come from no
		// single one.
		this.propagationSet.clear();
		VariableManager vm = solver.getVariableManager();
		for (Variable variable = vm.getFirstFutureVariable(); variable != null; variable = vm
				.getNextFutureVariableAfter(variable)) {
			int[] t = nbDetectedInconsistencies[variable.getId()];
			// Lower bound without this variable's own minimum. E.g. 2 violated, sumMni 5, min 1,
			// bound 8: base 6, so values with 2 or more inconsistencies go.
			final int base = this.constraintPartition.nbViolatedPastConstraints + sumMni
					- t[this.minDetectedInconsistencies[variable.getId()]];
			if (base + t[this.maxDetectedInconsistencies[variable.getId()]] >= upperBound) {
				Domain domain = variable.getDomain();
				int domainSizeBefore = domain.getCurrentSize();
				Elements elements = domain.getElements();
				for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
					assert t[index] == this.constraintPartition.computeNbViolatedConstraintsInvolving(variable, index);
					if (base + t[index] >= upperBound)
						domain.removeElementAt(index);
				}
				final int nbRemovals = domainSizeBefore - domain.getCurrentSize();
				if (nbRemovals > 0) {
					if (domain.isEmpty()) {
						variable.incrementWeightedDegree();
						return false;
					}
					this.propagationSet.updateAfterEffectiveRevisionOf(null, variable, nbRemovals);
				}
			}
		}
		return true;
	}

	// Méthode go à exécuter lors de l'appel des méthodes checkConsistency...
	private boolean go() {
		// init also recomputes every inconsistency flag.
		this.constraintPartition.init();
		final int currentDistance = this.constraintPartition.nbViolatedPastConstraints;
		// Each future constraint adds at most one violation. E.g. 3 violated, 4 future, bound 8: 7
		// < 8, so no value can be pruned.
		final int maxFutureDistance = solver.getNbConstraints() - this.constraintPartition.nbPastConstraints;
		if (currentDistance + maxFutureDistance < upperBound) // Si c'est
			// inutile de
			// filtrer
			return true;
		this.sumMni = 0;
		VariableManager vm = solver.getVariableManager();
		for (Variable variable = vm.getFirstFutureVariable(); variable != null; variable = vm
				.getNextFutureVariableAfter(variable)) {
			this.sumMni += setMni(variable);
			// Abort as soon as the partial lower bound reaches the bound.
			if (currentDistance + sumMni >= upperBound)
				return false;
		}
		return propagate();
	}

	// Redéfinition de la méthode checkConsistency()
	@Override
	public boolean checkConsistency() {
		// One more than the number of constraints, so any complete assignment is below it.
		this.upperBound = solver.getNbConstraints() + 1;
		return go();
	}

	// Redéfinition de la méthode checkConsistencyAfterAssignmentOf(Variable
	// variable)
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		boolean consistent = go();
		// A complete consistent assignment is below the bound. Its violation count becomes the new
		// bound, so later branches must do strictly better.
		if (consistent && solver.getVariableManager().areAllPastVariables()) {
			this.upperBound = this.constraintPartition.nbViolatedPastConstraints;
			System.out.println("cost = " + upperBound);
		}
		return consistent;
	}

	// Redéfinition de la méthode checkConsistencyAfterRefutationOf(Variable
	// variable, int variableDepth)
	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		// A refutation uses the same full recomputation.
		return go();
	}
}
