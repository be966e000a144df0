package norvetix.propagation.revisionManagers;

import norvetix.constraints.Constraint;
import norvetix.constraints.TupleManager;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.problem.Variable;
import norvetix.propagation.PropagationTechnique;
import norvetix.propagation.revisionManagers.revisionUnits.RevisionUnit;
import norvetix.propagation.revisionManagers.revisionUnits.RevisionUnit1;
import norvetix.propagation.revisionManagers.revisionUnits.RevisionUnit2;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * Revises binary extension constraints through RevisionUnit2 units, which know the supports of each value and the
 * inclusions between the sets of supports of the values; other constraints are revised through RevisionUnit1 units.
 * The variant 0 revises the values in the order of their numbers of supports; another variant revises the values
 * of the current domain in their order (current domain mode).
 */
public class RevisionManager2 extends RevisionManager {

	private boolean currentDomainMode;

	public boolean isCurrentDomainMode() {
		return currentDomainMode;
	}

	@Override
	public void attachTo(PropagationTechnique propagationTechnique) {
		currentDomainMode = ConfigurationManager.getInt(propagationTechnique.getLevel(), propagationTechnique.getPhase() + "/propagationTechnique/revisionManager", "variant") != 0;
		super.attachTo(propagationTechnique);
	}

	@Override
	protected RevisionUnit buildRevisionUnit(Constraint constraint, Variable variable) {
		if (constraint instanceof ExtensionConstraint && constraint.getArity() == 2)
			return new RevisionUnit2(this, constraint, variable);
		return new RevisionUnit1(this, constraint, variable);
	}

	/**
	 * Gives the units of each binary extension constraint the allowed tuples of the current domains, in
	 * lexicographic order, then lets them count their conflicts and sort their indexes.
	 */
	@Override
	public void buildStructures() {
		for (Constraint constraint : propagationTechnique.getSolver().getConstraints()) {
			if (!(revisionUnits[constraint.getId()][0] instanceof RevisionUnit2))
				continue;
			RevisionUnit2 unit0 = (RevisionUnit2) revisionUnits[constraint.getId()][0], unit1 = (RevisionUnit2) revisionUnits[constraint.getId()][1];
			TupleManager tupleManager = constraint.getTupleManager();
			if (tupleManager.setFirstTuple(-1, -1))
				do
					if (constraint.getExtensionStructure().checkIndexes(tupleManager.getCurrentTuple())) {
						unit0.storeNewSupport(tupleManager.getCurrentTuple());
						unit1.storeNewSupport(tupleManager.getCurrentTuple());
					}
				while (tupleManager.setNextTuple());
			unit0.fixNbConflicts();
			unit1.fixNbConflicts();
			unit0.sortIndexes();
			unit1.sortIndexes();
		}
	}
}
