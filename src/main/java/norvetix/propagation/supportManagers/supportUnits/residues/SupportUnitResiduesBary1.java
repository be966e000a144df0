package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * Residues for binary constraints: one residue per value, also given to the other positions of each support found.
 */
public class SupportUnitResiduesBary1 extends SupportUnitResiduesBary {

	public SupportUnitResiduesBary1(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable, 1, true);
	}
}
