package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * Residues for constraints of arity 3 or more: the k last residues of each value, k being the variant of the support manager.
 */
public class SupportUnitResiduesNaryk extends SupportUnitResiduesNary {

	public SupportUnitResiduesNaryk(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable, getVariant(supportManager), false);
	}
}
