package norvetix.propagation.forward;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;

/**
 * Propagation driven by the variables whose domains changed: each constraint involving such a variable, and
 * admitted by the technique, filters the other variables of its scope. By default every constraint with a future
 * variable is admitted and propagation goes on to a fixpoint, which gives generalized arc consistency (maintained
 * during search).
 */
public class ForwardPropagationTechnique extends PropagationTechnique {

	/** When false, only the variables in the propagation set at the start are propagated. */
	protected boolean multiPass = true;

	/** The variable whose domain was wiped out last. */
	protected Variable culprit;

	/**
	 * Returns true iff the constraint takes part in the propagation: by default, when it has a future variable.
	 */
	public boolean admits(Constraint constraint) {
		return constraint.getNbFutureVariables() > 0;
	}

	@Override
	public boolean checkConsistency() {
		propagationSet.clear();
		for (Constraint constraint : solver.getConstraints())
			if (admits(constraint) && !constraint.isConsistent()) {
				propagationSet.clear();
				return false;
			}
		return checkConsistencyOfPropagationSet();
	}

	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		progression = true;
		supportManager.initAfterModificationOf(variable, solver.getCurrentDepth());
		propagationSet.initAfterModificationOf(variable);
		return checkConsistencyOfPropagationSet();
	}

	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		progression = false;
		supportManager.initAfterModificationOf(variable, variableDepth);
		propagationSet.initAfterModificationOf(variable);
		return checkConsistencyOfPropagationSet();
	}

	/**
	 * Propagates the variables of the propagation set, which is left empty. Returns false on a wipe-out.
	 */
	protected boolean checkConsistencyOfPropagationSet() {
		int nbVariablesToPropagate = multiPass ? Integer.MAX_VALUE : propagationSet.size();
		while (nbVariablesToPropagate-- > 0 && propagationSet.size() > 0) {
			Variable variable = propagationSet.pickVariable();
			for (Constraint constraint : variable.getInvolvingConstraints())
				if (admits(constraint) && !constraint.isConsistent(variable)) {
					propagationSet.clear();
					return false;
				}
		}
		propagationSet.clear();
		return true;
	}

	/**
	 * Records a failure of the constraint on the variable: the weight of the constraint and the weighted degrees of
	 * its variables grow by the increment.
	 */
	public void incrementNbFailuresOf(Constraint constraint, Variable variable, int increment) {
		constraint.incrementWeight(increment);
		for (Variable involved : constraint.getInvolvedVariables())
			for (int i = 0; i < increment; i++)
				involved.incrementWeightedDegree();
		culprit = variable;
	}
}
