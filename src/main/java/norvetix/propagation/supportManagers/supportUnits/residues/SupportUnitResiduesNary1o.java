package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * Residues for constraints of arity 3 or more: one residue per value.
 */
public class SupportUnitResiduesNary1o extends SupportUnitResiduesNary {

	public SupportUnitResiduesNary1o(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable, 1, false);
	}
}
