package norvetix.propagation.supportManagers;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.structures.Bits;
import norvetix.constraints.global.GlobalConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;
import norvetix.propagation.supportManagers.supportUnits.SupportUnitUnaryConstraint;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesBary1;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesBary1o;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesBary2;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesBaryk;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesNary1;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesNary1o;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesNary2;
import norvetix.propagation.supportManagers.supportUnits.residues.SupportUnitResiduesNaryk;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * This class is used by propagation algorithms based on residual supports.
 */
public class SupportManagerRm extends SupportManager {

	/************************************************************************
	 ************************** Attach **************************************
	 ***********************************************************************/

	/**
	 * Attaches the support manager to the propagation technique <code>propagationTechnique</code>, and to each constraint.
	 * @param propagationTechnique the propagation technique to which the support manager is attached
	 */	
	public void attachTo(PropagationTechnique propagationTechnique) {
		// The parent attach runs first, and its candidate attentiveness and stacking settings are
		// then overwritten with false.
		super.attachTo(propagationTechnique);
		// Candidate attentive property has to be false when using residues
		candidateAttentive = false;
		// Residual supports are never stacked by this manager.
		stackSupports = false;
		// Math.abs makes a negative variant act like its positive value; for example, -2 behaves
		// as 2. Any value other than 0, 1 or 2 selects the "k" unit classes.
		int variant = Math.abs(ConfigurationManager.getInt(propagationTechnique.getLevel(), propagationTechnique.getPhase() + "/" + "propagationTechnique" + "/" + "supportManager", "variant"));
		// The revision manager test uses the solver's level in resolution, while the variant uses
		// the technique's level.
		boolean revisionManager6 = ConfigurationManager.isRevisionManager6(propagationTechnique.getSolver().getLevelInResolution(), propagationTechnique.getPhase());
		Constraint[] constraints = propagationTechnique.getSolver().getProblem().getConstraints();
		// There is one row per constraint, indexed by constraint id. Rows of skipped constraints
		// stay null.
		supportUnits = new SupportUnit[constraints.length][];
		for (Constraint constraint : constraints) {
			// Global constraints, and Bits-based extension constraints under revision manager 6,
			// get no units. For the Bits case, seekNextSupport then works on bit vectors.
			if (constraint instanceof GlobalConstraint || (revisionManager6 && constraint.getExtensionStructure() instanceof Bits)) continue;
			SupportUnit[] suppUnits = new SupportUnit[constraint.getNbInvolvedVariables()];
			// A unary constraint gets a single unit, whatever the variant.
			if (suppUnits.length == 1)
				suppUnits[0] = new SupportUnitUnaryConstraint(this, constraint, constraint.getInvolvedVariable(0));
			else if (suppUnits.length == 2) {
				// Variant 0 selects Bary1o, 1 selects Bary1, 2 selects Bary2 and any other value
				// selects Baryk. Both positions use the same class.
				if (variant == 0) {
					suppUnits[0] = new SupportUnitResiduesBary1o(this, constraint, constraint.getInvolvedVariable(0));
					suppUnits[1] = new SupportUnitResiduesBary1o(this, constraint, constraint.getInvolvedVariable(1));
				} else if (variant == 1) {
					suppUnits[0] = new SupportUnitResiduesBary1(this, constraint, constraint.getInvolvedVariable(0));
					suppUnits[1] = new SupportUnitResiduesBary1(this, constraint, constraint.getInvolvedVariable(1));
				} else if (variant == 2) {
					suppUnits[0] = new SupportUnitResiduesBary2(this, constraint, constraint.getInvolvedVariable(0));
					suppUnits[1] = new SupportUnitResiduesBary2(this, constraint, constraint.getInvolvedVariable(1));
				} else {
					suppUnits[0] = new SupportUnitResiduesBaryk(this, constraint, constraint.getInvolvedVariable(0));
					suppUnits[1] = new SupportUnitResiduesBaryk(this, constraint, constraint.getInvolvedVariable(1));
				}
			} else {
				// Arity 3 or more uses the same mapping with the Nary classes.
				if (variant == 0)
					for (int i = 0; i < suppUnits.length; i++)
						suppUnits[i] = new SupportUnitResiduesNary1o(this, constraint, constraint.getInvolvedVariable(i));
				else if (variant == 1)
					for (int i = 0; i < suppUnits.length; i++)
						suppUnits[i] = new SupportUnitResiduesNary1(this, constraint, constraint.getInvolvedVariable(i));
				else if (variant == 2)
					for (int i = 0; i < suppUnits.length; i++)
						suppUnits[i] = new SupportUnitResiduesNary2(this, constraint, constraint.getInvolvedVariable(i));
				else
					for (int i = 0; i < suppUnits.length; i++)
						suppUnits[i] = new SupportUnitResiduesNaryk(this, constraint, constraint.getInvolvedVariable(i));
			}
			// The row is stored at the constraint id, which must be below the number of
			// constraints.
			supportUnits[constraint.getId()] = suppUnits;
		}
	}

	/************************************************************************
	 ************************** Initialization ******************************
	 ***********************************************************************/

	/**
	 * Initializes the support structures globally.
	 */
	public void initializeStructures() {
		// Null rows belong to constraints without units and are skipped.
		for (int i = 0; i < supportUnits.length; i++)
			if (supportUnits[i] != null)
				for (int j = 0; j < supportUnits[i].length; j++)
					supportUnits[i][j].initialize();
	}

	/**
	 * Transfers the work to the support unit associated to <code>constraintId</code> and the variable whose position
	 * in the scope of <code>constraintId</code> is <code>variablePosition</code>. When no support unit is associated,
	 * the bit representations of the supports and of the other domain are intersected.
	 * @param constraintId the id of a constraint
	 * @param variablePosition the position of a variable involved in <code>constraintId</code>
	 * @param valueIndex the index of the value for which seeking a support
	 * @return <code>true</code> if the seek for the next support is successful, and <code>false</code> otherwise
	 */
	public boolean seekNextSupport(int constraintId, int variablePosition, int valueIndex) {
		// A null row is handled as a binary Bits constraint: the other variable is at position 1
		// when this one is at 0, and at 0 otherwise.
		if (supportUnits[constraintId] == null) {
			Problem problem = propagationTechnique.getSolver().getProblem();
			Constraint constraint =  propagationTechnique.getSolver().getConstraint(constraintId);
			// s marks the other variable's value indexes that support valueIndex. t marks that
			// variable's current domain elements.
			long[] s = ((Bits)constraint.getExtensionStructure()).getBinaryRepresentationOfSupportsOf(variablePosition, valueIndex);
			Variable secondVariable = constraint.getInvolvedVariable(variablePosition == 0 ? 1 : 0);
			long[] t = secondVariable.getDomain().getElements().getBinaryRepresentation();
			// Each 64-bit word counts as one constraint check. For example, 130 values span 3
			// words, so up to 3 checks. t must have at least as many words as s.
			for (int i = 0; i < s.length; i++) {
				problem.incrementNbConstraintChecks();
				// Any common bit means a support exists, so the search stops at the first word
				// with an overlap.
				if ((s[i] & t[i]) != 0) return true;
			}
			// No word overlapped, so the value has no support in the current domain.
			return false;
		} else return supportUnits[constraintId][variablePosition].getArcSupportOf(valueIndex);
	}

	/**
	 * Restores the supports of the support unit associated to <code>constraint</code> and <code>variable</code>
	 * (not used for the moment).
	 * @param constraint a constraint
	 * @param variable a variable involved in <code>constraint</code>
	 * @param depthLimit the depth starting from which the additional backtrackable structures related to
	 *        the new support have to be restored
	 */
	public void restoreSupportsOf(Constraint constraint, Variable variable, int depthLimit) {
		// Nothing to do
	}

	/**
	 * Restores the supports of the support units associated to the <i>future</i> variables
	 * (not used for the moment).
	 * @param depthLimit the depth starting from which the supports have to be restored
	 */
	public void restoreSupportsOfFutureVariables(int depthLimit) {
		// Nothing to do
	}

	/**
	 * Initializes those support structures affected by a modification of <code>variable</code>.
	 * @param variable the modified variable
	 * @param depthLimitToUpdateStructures the depth starting from which the backtrackable structures have to be restored (if necessary)
	 */
	public void initAfterModificationOf(Variable variable, int depthLimitToUpdateStructures) {
		// Nothing to do
	}

	/**
	 * Controls whether each support unit has a valid support or not. Only used for (expensive) assertions.
	 * @return <code>true</code> if each support unit has a valid support, <code>false</code> otherwise. 
	 */
	public boolean controlSupports() {
		// By default
		return true;
	}
}
