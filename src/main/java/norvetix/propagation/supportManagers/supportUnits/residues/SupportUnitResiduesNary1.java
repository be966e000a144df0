package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * Residues for constraints of arity 3 or more: one residue per value, also given to the other positions of each support found.
 */
public class SupportUnitResiduesNary1 extends SupportUnitResiduesNary {

	public SupportUnitResiduesNary1(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable, 1, true);
	}
}
