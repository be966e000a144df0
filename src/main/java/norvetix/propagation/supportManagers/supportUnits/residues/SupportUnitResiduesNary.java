package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.constraints.TupleManager;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;
import norvetix.propagation.supportManagers.supportUnits.SupportUnit;

/**
 * Residues for constraints of any arity: a residue is a whole tuple of indexes, and a new support is sought in
 * the lexicographic order of the tuples of the current domains.
 */
public abstract class SupportUnitResiduesNary extends SupportUnitResidues {

	/** residues[index] holds the last supports of the value, the most recent first. */
	private int[][][] residues;

	protected SupportUnitResiduesNary(SupportManager supportManager, Constraint constraint, Variable variable, int nbResidues, boolean multidirectional) {
		super(supportManager, constraint, variable, nbResidues, multidirectional);
	}

	@Override
	public void initialize() {
		residues = new int[domain.getMaximumSize()][nbResidues][];
	}

	private void storeResidue(int valueIndex, int[] tuple) {
		int[][] t = residues[valueIndex];
		System.arraycopy(t, 0, t, 1, t.length - 1);
		t[0] = tuple;
	}

	@Override
	public boolean getArcSupportOf(int valueIndex) {
		TupleManager tupleManager = constraint.getTupleManager();
		for (int[] residue : residues[valueIndex])
			if (residue != null && tupleManager.isValidTuple(residue))
				return true;
		if (!tupleManager.setFirstTuple(position, valueIndex))
			return false;
		do {
			int[] tuple = tupleManager.getCurrentTuple();
			if (constraint.checkIndexes(tuple)) {
				tuple = tuple.clone();
				storeResidue(valueIndex, tuple);
				if (multidirectional) {
					SupportUnit[] units = supportManager.getSupportUnitsOf(constraint);
					for (int i = 0; i < units.length; i++)
						if (i != position)
							((SupportUnitResiduesNary) units[i]).storeResidue(tuple[i], tuple);
				}
				return true;
			}
		} while (tupleManager.setNextTuple());
		return false;
	}
}
