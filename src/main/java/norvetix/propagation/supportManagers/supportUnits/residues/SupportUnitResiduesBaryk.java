package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * Residues for binary constraints: the k last residues of each value, k being the variant of the support manager.
 */
public class SupportUnitResiduesBaryk extends SupportUnitResiduesBary {

	public SupportUnitResiduesBaryk(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable, getVariant(supportManager), false);
	}
}
