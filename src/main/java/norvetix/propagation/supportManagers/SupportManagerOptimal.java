package norvetix.propagation.supportManagers;

import norvetix.constraints.Constraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;
import norvetix.propagation.supportManagers.supportUnits.SupportUnitOptimal;
import norvetix.solvers.systematic.SystematicSolver;

import java.util.Arrays;

/**
 * This class is used by propagation algorithms based on explicit support management.
 */
public abstract class SupportManagerOptimal extends SupportManager {
	
	/************************************************************************
	 ************************** Last Depths *********************************
	 ***********************************************************************/

	/**
	 * Returns the current last search depth for constraint <code>constraintId</code>.
	 * @param constraintId the id of a constraint
	 * @return the last depth for constraint <code>constraintId</code>
	 */
	public int getLastDepth(int constraintId) {
		// There is no bounds check. The constraint id must be below the number of constraints
		// known when the manager was attached.
		return lastDepths[constraintId];
	}

	/**
	 * Sets the last search depth for constraint <code>constraintId</code> with <code>depth</code>, if it is greater
	 * than the current one.
	 * @param constraintId the id of a constraint
	 * @param depth the new depth
	 */
	public void setLastDepth(int constraintId, int depth) {
		// The stored depth never decreases through this method. For example, a stored depth of 7
		// with a new depth of 4 stays 7.
		lastDepths[constraintId] = Math.max(depth, lastDepths[constraintId]);
		// This checks that no unit of the constraint has a global depth above the stored one. It
		// only runs when assertions are enabled.
		assert controlModificationDepths(constraintId);
	}
	
	/************************************************************************
	 ************************** Last Support From Brother *******************
	 ***********************************************************************/
	
	/**
	 * Given the combination of constraint <code>constraint</code>, and variable <code>variable</code>, ask the support unit
	 * associated to this combination for the last support of value <code>valueIndex</code> which comes from the 
	 * brother support unit.
	 * @param constraint a constraint
	 * @param variable a variable involved in <code>constraint</code>
	 * @param valueIndex an index value for the domain of <code>variable</code>
	 * @return the last support of <code>valueIndex</code> which comes from the brother support unit
	 */
	public int getLastSupportFromBrotherOf(Constraint constraint, Variable variable, int valueIndex) {
		// Support units are indexed by constraint id, then by the variable's position in the
		// constraint's scope.
		return supportUnits[constraint.getId()][constraint.getPositionOf(variable)].getLastSupportFromBrotherOf(valueIndex);
	}
	
	/************************************************************************
	 ************************** Adaptation **********************************
	 ***********************************************************************/

	/**
	 * Is an adaptative (on the fly) management of supports used? It is set to <code>false</code> by default.
	 */
	private boolean adaptative = false;
	
	/************************************************************************
	 ************************** Attach **************************************
	 ***********************************************************************/

	/**
	 * Attaches the support manager to the propagation technique <code>propagationTechnique</code>, and to each support unit.
	 * @param propagationTechnique the propagation technique to which the support manager is attached
	 */	
	public void attachTo(PropagationTechnique propagationTechnique) {
		// backtracking mode 12 cannot be combined with stacked supports or candidate attentiveness
		if (propagationTechnique.getSolver() instanceof SystematicSolver && ((SystematicSolver)propagationTechnique.getSolver()).getBacktrackingMode() == 12
			 && (mustStackSupports() || isCandidateAttentive())) throw new IncompatiblePropertiesException();
		// Backtracking mode 12 is checked before the parent attach, so an incompatible
		// configuration fails before anything is built.
		super.attachTo(propagationTechnique);
		// There is one slot per constraint of the solver, indexed by constraint id. Every slot
		// starts at 0.
		lastDepths = new int[propagationTechnique.getSolver().getNbConstraints()];
	}

	/************************************************************************
	 ************************** Initialization ******************************
	 ***********************************************************************/

	/**
	 * Initializes the support structures globally.
	 */
	public void initializeStructures() {
		// Specific initialization according to the support manager
		for (int i = 0; i < supportUnits.length; i++)
			if (supportUnits[i] != null)
				for (int j = 0; j < supportUnits[i].length; j++)
					supportUnits[i][j].initialize();
		// Specific initialization according to the propagation technique
		Constraint[] constraints = propagationTechnique.getSolver().getProblem().getConstraints();
		// The flag is pushed to every constraint, so a false value also switches attentiveness off
		// on constraints that had it.
		for (Constraint constraint : constraints) {
			constraint.setCandidateAttentive(candidateAttentive);
			if (candidateAttentive) {
				SupportUnit[] units = getSupportUnitsOf(constraint);
				// Only the first unit's type is tested. All units of the constraint are then cast,
				// so mixed unit types would throw a ClassCastException.
				if (units.length > 0 && units[0] instanceof SupportUnitOptimal) {
					SupportUnitOptimal[] uns = new SupportUnitOptimal[units.length];
					for (int i = 0; i < uns.length; i++) uns[i] = (SupportUnitOptimal)units[i];
					constraint.getTupleManager().setSupportUnits(uns);
				}
			}
		}
		
		// This runs after all units are reinitialized. A depth of 0 means nothing is marked as
		// modified deeper than the root.
		Arrays.fill(lastDepths, 0);
	}

	/**
	 * Transfers the work to the support unit associated to <code>constraintId</code> and the variable whose position
	 * in the scope of <code>constraintId</code> is <code>variablePosition</code>.
	 * @param constraintId the id of a constraint
	 * @param variablePosition the position of a variable involved in <code>constraintId</code>
	 * @param valueIndex the index of the value for which seeking a support
	 * @return <code>true</code> if the seek for the next support is successful, and <code>false</code> otherwise
	 */
	public boolean seekNextSupport(int constraintId, int variablePosition, int valueIndex) {
		// The path extension flag chooses path supports; otherwise arc supports are sought.
		if (propagationTechnique.getPathExtension())
			return supportUnits[constraintId][variablePosition].getPathSupportOf(valueIndex);
		else return supportUnits[constraintId][variablePosition].getArcSupportOf(valueIndex);
	}

	/**
	 * Restores the supports of the support unit associated to <code>constraint</code> and <code>variable</code>.
	 * @param constraint a constraint
	 * @param variable a variable involved in <code>constraint</code>
	 * @param depthLimit the depth starting from which the additional backtrackable structures related to
	 *        the new support have to be restored
	 */
	public void restoreSupportsOf(Constraint constraint, Variable variable, int depthLimit) {
		// Only this one unit is restored, and the constraint's last depth is left as it is.
		supportUnits[constraint.getId()][constraint.getPositionOf(variable)].restore(depthLimit);
	}

	/**
	 * Restores the supports of the support units associated to the <i>future</i> variables, and to constraints whose 
	 * last depth is strictly greater than <code>depthLimit</code> (or all constraints under dynamic backtracking).
	 * @param depthLimit the depth starting from which the supports have to be restored
	 */
	public void restoreSupportsOfFutureVariables(int depthLimit) {
		// The loop index serves as the constraint id for both the last depths and the support
		// units, so ids must equal array positions.
		Constraint[] constraints = propagationTechnique.getSolver().getConstraints();
		for (int i = 0; i < constraints.length; i++) {
 			// Constraints whose last depth is not above the limit are skipped. Under dynamic
 			// backtracking, every constraint is visited.
 			if (lastDepths[i] > depthLimit || dynamicBacktracking) {
				Variable[] involvedVariables = constraints[i].getInvolvedVariables();
				// Here j is the scope position, matching the second index of the support units.
				// Units of variables that are not future keep their supports.
				for (int j = 0; j < involvedVariables.length; j++)
					if (involvedVariables[j].isFuture()) supportUnits[i][j].restore(depthLimit);
				setLastDepth(i, depthLimit);
			}
		}
	}

	/**
	 * Initializes those support structures involving <code>variable</code>, in particular after an assignment
	 * or a refutation. Note that this may be done incrementally.
	 * @param variable the modified variable
	 * @param depthLimitToUpdateStructures the depth starting from which the backtrackable structures have to be restored (if necessary)
	 */
	public void initAfterModificationOf(Variable variable, int depthLimitToUpdateStructures) {
		// Supports are restored only when the technique is not in progression. On a progression,
		// nothing is done.
		if (!propagationTechnique.getProgression()) restoreSupportsOfFutureVariables(depthLimitToUpdateStructures);
		assert(controlSupports());
	}

	/**
	 * Controls whether each support unit has a valid support or not. Only used for (expensive) assertions.
	 * @return <code>true</code> if each support unit has a valid support, <code>false</code> otherwise. 
	 */
	public boolean controlSupports() {
		// The check stops at the first unit whose control fails.
		for (int i = 0; i < supportUnits.length; i++)
			for (int j = 0; j < supportUnits[i].length; j++)
				if (!supportUnits[i][j].control()) return false;
		return true;
	}
	
	/**
	 * Controls the last depth stored for constraint <code>cntID</code> by comparing it with the global depths of the
	 * corresponding support units.
	 * @param cntID the id of a constraint
	 * @return <code>true</code> if the depth stored for <code>cntID</code> is valid, and <code>false</code> otherwise 
	 */
	public boolean controlModificationDepths(int cntID) {
		// On failure, this prints the two depths and displays the unit before returning false. The
		// cast requires every unit of the constraint to be a SupportUnitOptimal.
		Constraint constraint = propagationTechnique.getSolver().getConstraint(cntID);
		Variable[] involvedVariables = constraint.getInvolvedVariables();
		for (int j = 0; j < involvedVariables.length; j++) {
			SupportUnitOptimal supportUnit = (SupportUnitOptimal)supportUnits[cntID][j];
			if (supportUnit.getGlobalDepth() > lastDepths[cntID]) {
				System.out.println("sup init depth = " + supportUnit.getGlobalDepth() + " gloabl =" + lastDepths[cntID]);
				supportUnits[cntID][j].display();
				return false;
			}
		}
		return true;
	}
}
