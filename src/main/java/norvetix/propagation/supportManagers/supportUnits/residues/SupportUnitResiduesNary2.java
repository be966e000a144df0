package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * Residues for constraints of arity 3 or more: the two last residues of each value.
 */
public class SupportUnitResiduesNary2 extends SupportUnitResiduesNary {

	public SupportUnitResiduesNary2(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable, 2, false);
	}
}
