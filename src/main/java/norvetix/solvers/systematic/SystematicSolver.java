package norvetix.solvers.systematic;

import norvetix.Resolution;
import norvetix.constraints.Constraint;
import norvetix.problem.Optimization;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.forward.maxCSP.MaxCSPOnePass;
import norvetix.propagation.forward.maxCSP.MaxCSPPropagationTechnique;
import norvetix.solvers.Solver;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * A depth-first search with binary branching (x = a, then x != a) and chronological backtracking. The root is
 * filtered by the preprocessing technique, then every node by the search technique. Variables are chosen by the
 * smallest ratio of domain size to weighted degree, values by the smallest index. When optimising, every solution
 * found must be better than the previous one, and, when minimising, a node whose evaluation already reaches the
 * best cost is cut. With a Max-CSP search technique, a complete assignment may violate constraints: its cost is the
 * weight of the violated constraints, each one recorded must cost less than the previous one, and the preprocessing
 * (which would remove the values of such assignments) is not run.
 */
public class SystematicSolver extends Solver {

	public SystematicSolver(Resolution resolution, Problem problem) {
		super(resolution, problem);
	}

	/**
	 * Returns the backtracking mode of the configuration; only chronological backtracking is implemented.
	 */
	public int getBacktrackingMode() {
		return ConfigurationManager.getInt(getLevelInResolution(), "search/solver", "backtrackingMode");
	}

	@Override
	public void solve() {
		PropagationTechnique preprocessing = PropagationTechnique.build(this, "preprocessing");
		PropagationTechnique search = PropagationTechnique.build(this, "search");
		maxCSP = search instanceof MaxCSPPropagationTechnique || search instanceof MaxCSPOnePass;
		currentPropagationTechnique = preprocessing;
		boolean consistent = maxCSP || preprocessing.checkConsistency();
		currentPropagationTechnique = search;
		consistent = consistent && search.checkConsistency();
		statistics.nbRemovalsAtRoot = statistics.computeNbRemovals();
		complete = !consistent || !explore();
	}

	private Variable selectVariable() {
		Variable best = null;
		double bestScore = 0;
		for (Variable x = variableManager.getFirstFutureVariable(); x != null; x = variableManager.getNextFutureVariableAfter(x)) {
			double w = 0;
			for (Constraint c : x.getInvolvingConstraints())
				if (c.getNbFutureVariables() > 1)
					w += c.getWeight();
			double score = x.getCurrentDomainSize() / w;
			if (best == null || score < bestScore) {
				best = x;
				bestScore = score;
			}
		}
		return best;
	}

	/**
	 * Returns true iff the propagation succeeded and, when minimising, the evaluation is below the best cost.
	 */
	private boolean isPromising(boolean consistent) {
		if (consistent && !(problem.getOptimization() == Optimization.MIN && nbSolutions > 0 && problem.computeCurrentEvaluation() >= bestCost))
			return true;
		statistics.nbFailures++;
		return false;
	}

	private void backtrack(Variable variable) {
		undoAssignmentOf(variable);
		undoPropagationOf(variable);
		currentPropagationTechnique.getSupportManager().restoreSupportsOfFutureVariables(currentDepth);
		for (Constraint constraint : problem.getConstraintsTriggeredUponBacktracking())
			constraint.triggerUponBacktracking();
	}

	/**
	 * Explores the subtree of the current node. Returns true when the search must stop.
	 */
	private boolean explore() {
		for (Variable x = selectVariable(); x != null; x = selectVariable()) {
			// singleton tests may have found the wanted solutions while propagating
			if (resolution.isFinished())
				return true;
			int index = x.getDomain().getFirstValidIndex();
			doAssignment(x, index);
			if (isPromising(currentPropagationTechnique.checkConsistencyAfterAssignmentOf(x)) && explore())
				return true;
			backtrack(x);
			x.getDomain().removeElementAt(index);
			if (x.getCurrentDomainSize() == 0 || !isPromising(currentPropagationTechnique.checkConsistencyAfterRefutationOf(x, currentDepth + 1)))
				return false;
		}
		return dealWithCompleteAssignment();
	}

	/**
	 * Records the complete assignment when it satisfies every constraint (or, with Max-CSP, whatever the violated
	 * constraints) and, when optimising, improves the best cost. Returns true when the search must stop.
	 */
	private boolean dealWithCompleteAssignment() {
		int violatedWeight = 0;
		int[] values = new int[0];
		for (Constraint constraint : problem.getConstraints()) {
			Variable[] scope = constraint.getInvolvedVariables();
			if (values.length != scope.length)
				values = new int[scope.length];
			for (int i = 0; i < scope.length; i++)
				values[i] = scope[i].getDomain().getUniqueValue();
			if (!constraint.checkRealValues(values)) {
				if (maxCSP) {
					violatedWeight += constraint.getWeight();
					continue;
				}
				statistics.nbFailures++;
				return false;
			}
		}
		Optimization optimization = problem.getOptimization();
		if (maxCSP ? !improvesBestCost(violatedWeight, true)
				: optimization.isNotNo() && !improvesBestCost(problem.computeCurrentEvaluation(), optimization == Optimization.MIN))
			return false;
		recordSolution();
		return resolution.isFinished();
	}
}
