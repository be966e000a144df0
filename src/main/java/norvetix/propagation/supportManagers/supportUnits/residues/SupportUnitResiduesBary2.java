package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * Residues for binary constraints: the two last residues of each value.
 */
public class SupportUnitResiduesBary2 extends SupportUnitResiduesBary {

	public SupportUnitResiduesBary2(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable, 2, false);
	}
}
