/*
 * Forbids two variables from taking values that name the same piece, where a value is read as
 * piece*4 + rotation. A full tuple is checked by comparing every pair of values by their quotient
 * by 4. When a variable becomes bound, all four rotations of its piece are deleted from the other
 * future domains. The filtering makes no claim of generalized arc consistency.
 */
package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.instance.InstanceTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;

import org.w3c.dom.Document;

public final class AllDifferentEternity extends Constraint implements GlobalConstraint {

	@Override
	public boolean isGACGuaranteed() {
		return false;
	}

	public AllDifferentEternity(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	/**
	 * Keeps no state of its own, so nothing is restored on backtracking.
	 */
	@Override
	public void triggerUponBacktracking() {
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		// Values 9 and 11 both give 9/4 = 11/4 = 2, so they name the same piece and the tuple is
		// rejected.
		for (int i=0; i < realValues.length-1; i++)
			for (int j=i+1; j < realValues.length; j++) 
				if (realValues[i]/4 == realValues[j]/4)
					return false;
		return true;
	}

	@Override
	public boolean isConsistent(Variable variable) {
		if (variable.getDomain().getCurrentSize() == 1) {
			ForwardPropagationTechnique pt = (ForwardPropagationTechnique)problem.getSolver().getCurrentPropagationTechnique();
			// A bound value of 13 gives piece 3, so 12, 13, 14 and 15 are the values removed
			// below.
			int pieceId = variable.getDomain().getUniqueValue()/4;
			for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
				if (futureVariable != variable) {
					Domain futureDomain = futureVariable.getDomain();
					// removes the four rotations of the piece
					for (int rotation = 0; rotation < 4; rotation++) {
						int value = pieceId*4 + rotation;
						int futureIndex = futureDomain.toIndex(value); 
						// Note that futureIndex could be -1.
						if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
							futureDomain.removeElementAt(futureIndex, this);
							// An emptied domain is charged as a failure of this constraint on that
							// variable, and propagation stops.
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
		// An unbound variable triggers no filtering.
		return true;
	}

	@Override
	public void updateElement(Document document, org.w3c.dom.Element constraintElement, boolean canonicalForm) {
		constraintElement.setAttribute("reference", InstanceTokens.getGlobalNameOf("allDifferentEternity"));
	}
}
