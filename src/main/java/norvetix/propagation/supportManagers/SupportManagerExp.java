package norvetix.propagation.supportManagers;

import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * This class is used by propagation algorithms based on explicit support management.
 */
public class SupportManagerExp extends SupportManagerOptimal {
	
	/************************************************************************
	 ************************** Variant *************************************
	 ***********************************************************************/
	
	/**
	 * The variant of the support manager
	 */
	private int variant;
	
	/************************************************************************
	 ************************** Attach **************************************
	 ***********************************************************************/

	/**
	 * Attaches the support manager to the propagation technique <code>propagationTechnique</code>, and to each support unit.
	 * @param propagationTechnique the propagation technique to which the support manager is attached
	 */	
	public void attachTo(PropagationTechnique propagationTechnique) {
		// The parent attach runs first, so its checks and the allocation of the last depths happen
		// before the variant is read.
		super.attachTo(propagationTechnique);
		// The variant is read at the technique's level under the key
		// "<phase>/propagationTechnique/supportManager". Only the value 1 changes behaviour in
		// this class.
		variant = ConfigurationManager.getInt(propagationTechnique.getLevel(), propagationTechnique.getPhase() + "/" + "propagationTechnique" + "/" + "supportManager", "variant");
		// This manager cannot run with stacked supports, so attaching fails here rather than going
		// ahead.
		if (mustStackSupports()) throw new IncompatiblePropertiesException();
	}
	
	/************************************************************************
	 ************************** Initialization ******************************
	 ***********************************************************************/

	/**
	 * Restores and controls the supports as the parent does after an assignment or a refutation, then initializes them
	 * according to the variant, with the progression of the propagation technique.
	 * @param variable the variable involved in the assignment or the refutation
	 * @param depthLimitToUpdateStructures the depth starting from which the backtrackable structures have to be restored (if necessary)
	 */
	@Override
	public void initAfterModificationOf(Variable variable, int depthLimitToUpdateStructures) {
		super.initAfterModificationOf(variable, depthLimitToUpdateStructures);
		initAfterModificationOf(variable, propagationTechnique.getProgression(), depthLimitToUpdateStructures);
	}

	/**
	 * Initializes those support structures involving <code>variable</code>, in particular after an assignment or a refutation. 
	 * Note that this may be done incrementally or globally depending on the variant applied.
	 * @param variable the variable involved in the assignment or the refutation
	 * @param progression whether the modification is a progression; with variant 1, nothing is then reinitialized
	 * @param depthLimitToUpdateStructures the depth starting from which the backtrackable structures have to be restored (if necessary)
	 */
	public void initAfterModificationOf(Variable variable, boolean progression, int depthLimitToUpdateStructures) {
		// With variant 1, a progression keeps the current supports. Every other case reinitializes
		// all support units globally, whichever variable changed. The two-argument
		// initAfterModificationOf, which the technique calls, passes the progression here.
		if (variant == 1 && progression) return;
		for (int i = 0; i < supportUnits.length; i++)
			for (int j = 0; j < supportUnits[i].length; j++)
				supportUnits[i][j].initialize();
	}
}
