package norvetix.constraints.global;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.propagation.propagationSets.PropagationSet;

/**
 * A very basic implementation of the AllDifferent constraint: the value of a singleton domain is removed from the domains of the other future variables. The filtering algorithm has no optimality guarantee.
 */
public final class AllDifferentVeryBasic extends AbstractAllDifferent {
	
	/**
	 * Creates a new constraint AllDifferent with the specified scope.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 */
	public AllDifferentVeryBasic(Problem problem, Variable[] variables) {
		// See AbstractAllDifferent for the shared setup.
		super(problem, variables);
	}

	/**
	 * Applies the singleton rule for every involved variable in scope order. Returns false on the
	 * first future domain that becomes empty, after recording the failure against it.
	 */
	@Override
	public boolean isConsistent() {
		PropagationSet propagationSet = problem.getSolver().getCurrentPropagationTechnique().getPropagationSet();
		for (int i=0; i<involvedVariables.length; i++) {
			if (involvedVariables[i].getDomain().getCurrentSize() == 1) {
				int value = involvedVariables[i].getDomain().getUniqueValue();
				for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
					if (futureVariable != involvedVariables[i]) {
						Domain futureDomain = futureVariable.getDomain();
						// The value may not belong to this domain; then toIndex gives -1 and the
						// removal is skipped.
						int futureIndex = futureDomain.toIndex(value); 
						// Note that futureIndex could be -1.
						if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
							futureDomain.removeElementAt(futureIndex, this);
							if (futureDomain.getCurrentSize() == 0) {
								((ForwardPropagationTechnique)problem.getSolver().getCurrentPropagationTechnique()).incrementNbFailuresOf(this, futureVariable, 1);
								return false;
							}
							// Only domains that really lost a value are reported to the
							// propagation set.
							propagationSet.updateAfterEffectiveRevisionOf(this, futureVariable, 1);
						}
					}
				}
			}
		}
		// Reached only when no domain became empty; the count of recent removals is reset.
		domainManager.setNbRecentDomainRemovals(0);
		return true;
	}

	/**
	 * Only a singleton variable triggers filtering, and no further check is made. A future domain
	 * brought down to one value by this call is not propagated here.
	 */
	@Override
	public boolean isConsistent(Variable variable) {
		if (variable.getDomain().getCurrentSize() == 1) {
			ForwardPropagationTechnique pt = (ForwardPropagationTechnique)problem.getSolver().getCurrentPropagationTechnique();
			int value = variable.getDomain().getUniqueValue();
			for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
				if (futureVariable != variable) {
					Domain futureDomain = futureVariable.getDomain();
					int futureIndex = futureDomain.toIndex(value); 
					// Note that futureIndex could be -1.
					if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
						futureDomain.removeElementAt(futureIndex, this);
						if (futureDomain.getCurrentSize() == 0) {
							pt.incrementNbFailuresOf(this, futureVariable, 1);
							return false;
						}
						pt.getPropagationSet().updateAfterEffectiveRevisionOf(this, futureVariable, 1);
					}
				}
			}
		}
		return true;
	}
}
