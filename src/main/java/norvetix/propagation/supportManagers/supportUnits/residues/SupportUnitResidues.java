package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.supportManagers.SupportManager;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * A support unit based on residues: the last supports found for each value are kept, and checked again before a
 * new support is sought. Residues are never restored on backtrack: a residue that is no longer valid is simply
 * replaced.
 */
public abstract class SupportUnitResidues extends SupportUnit {

	/** The number of residues kept for each value. */
	protected final int nbResidues;

	/** When true, a support found is also given as residue to the values of the other positions. */
	protected final boolean multidirectional;

	/**
	 * Builds a unit keeping the given number of residues per value.
	 */
	protected SupportUnitResidues(SupportManager supportManager, Constraint constraint, Variable variable, int nbResidues, boolean multidirectional) {
		super(supportManager, constraint, variable);
		this.nbResidues = nbResidues;
		this.multidirectional = multidirectional;
	}

	/**
	 * Returns the absolute value of the variant of the support manager: the number of residues of the k units.
	 */
	protected static int getVariant(SupportManager supportManager) {
		PropagationTechnique technique = supportManager.getPropagationTechnique();
		return Math.abs(ConfigurationManager.getInt(technique.getLevel(), technique.getPhase() + "/propagationTechnique/supportManager", "variant"));
	}
}
