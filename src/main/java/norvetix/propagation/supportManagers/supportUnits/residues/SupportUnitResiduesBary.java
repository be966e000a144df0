package norvetix.propagation.supportManagers.supportUnits.residues;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.supportManagers.SupportManager;
import norvetix.tools.elements.Elements;

import java.util.Arrays;

/**
 * Residues for binary constraints: a residue is an index of the other variable, and a new support is sought among
 * the present indexes of the other variable in increasing order.
 */
public abstract class SupportUnitResiduesBary extends SupportUnitResidues {

	/** residues[index] holds the last supports of the value, the most recent first, -1 for none. */
	private int[][] residues;

	/** The tuple checked against the constraint. */
	private final int[] tuple = new int[2];

	protected SupportUnitResiduesBary(SupportManager supportManager, Constraint constraint, Variable variable, int nbResidues, boolean multidirectional) {
		super(supportManager, constraint, variable, nbResidues, multidirectional);
	}

	@Override
	public void initialize() {
		residues = new int[domain.getMaximumSize()][nbResidues];
		for (int[] t : residues)
			Arrays.fill(t, -1);
	}

	private void storeResidue(int valueIndex, int otherIndex) {
		int[] t = residues[valueIndex];
		System.arraycopy(t, 0, t, 1, t.length - 1);
		t[0] = otherIndex;
	}

	@Override
	public boolean getArcSupportOf(int valueIndex) {
		Domain otherDomain = constraint.getInvolvedVariable(1 - position).getDomain();
		for (int residue : residues[valueIndex])
			if (residue != -1 && otherDomain.hasIndex(residue))
				return true;
		Elements elements = otherDomain.getElements();
		tuple[position] = valueIndex;
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			tuple[1 - position] = index;
			if (constraint.checkIndexes(tuple)) {
				storeResidue(valueIndex, index);
				if (multidirectional)
					((SupportUnitResiduesBary) supportManager.getSupportUnitsOf(constraint)[1 - position]).storeResidue(index, valueIndex);
				return true;
			}
		}
		return false;
	}
}
