/*
 * Keeps, for one variable of a constraint, a count of conflicts per value, their maximum and a
 * short list of values with no conflicts, and uses them to avoid revisions. Counts are filled
 * through incrementNbConflictsOf, then fixNbMaxConflicts sets the maximum and the covering list.
 * Until then covering is null, and mustBeRevised answers true unless the size test has already
 * ruled revision out. revise searches a support only for values whose count reaches the size of
 * the other current domains, and the value -10 in nbMaxConflicts forces every check to run.
 */
package norvetix.propagation.revisionManagers.revisionUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.revisionManagers.RevisionManager;
import norvetix.tools.elements.Elements;

public class RevisionUnit1Old extends RevisionUnit {

	/**
	 * The counters of the number of conflicts per value of the domain of the variable.
	 */
	protected long[] nbConflicts;
	
	/**
	 * Throws ArithmeticException rather than letting the counter wrap past Long.MAX_VALUE.
	 */
	public void incrementNbConflictsOf(int index) {
		if (nbConflicts[index] == Long.MAX_VALUE) throw new ArithmeticException();
		nbConflicts[index]++;
	}
	
	/**
	 * The maximum number of conflicts over all values of the domain of the variable.
	 */
	protected long nbMaxConflicts;

	private int[] covering;
	int tmp[] = new int[5];

	public void fixNbMaxConflicts() {
		long max = -1;
		Elements elements = domain.getElements();
		int cpt = 0;
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			if (nbConflicts[index] > max) {
				max = nbConflicts[index];
			}
			// Only the first tmp.length (five) present values with zero conflicts go into
			// covering; an empty domain leaves the maximum at -1.
			if (nbConflicts[index] == 0 && cpt < tmp.length) {
				tmp[cpt++] = index;
			}
		}
		nbMaxConflicts = max;

		covering = new int[cpt];
		for (int i = 0; i < covering.length; i++)
			covering[i] = tmp[i];
		assert controlNbConflicts();
	}


	public RevisionUnit1Old(RevisionManager revisionManager, Constraint constraint, Variable variable) {
		super(revisionManager, constraint, variable);
		nbConflicts = new long[variable.getDomain().getMaximumSize()];
	}

	public boolean mustBeRevised() {
		if (nbMaxConflicts == -10)
			return true;
		if (constraint.getDomainManager().getDCurrentDomainSizeExcluding(variablePosition) > nbMaxConflicts)
			return false;
		if (covering == null)
			return true;
		Variable[] involvedVariables = constraint.getInvolvedVariables();
		// only the first other involved variable is considered
		int i = 0;
		while (i < involvedVariables.length && i == variablePosition)
			i++;
		if (i >= involvedVariables.length)
			return true;
		// If a value of that other variable has no conflicts and is still present, every value
		// here is compatible with it, so revision is skipped.
		RevisionUnit1Old revisionUnit = (RevisionUnit1Old) (revisionManager.getRevisions(constraint, i));
		for (int j = 0; j < revisionUnit.covering.length; j++) {
			if (involvedVariables[i].getDomain().hasIndex(revisionUnit.covering[j]))
				return false;
		}
		return true;
	}

	public void revise() {
		double d = constraint.getDomainManager().getDCurrentDomainSizeExcluding(variablePosition);
		// With the -10 marker, d is greater than no count the assertion allows, so every present
		// value is searched.
		if (nbMaxConflicts == -10)
			d = -10;

		Elements elements = domain.getElements();
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			if (d > nbConflicts[index]) continue;
			if (!supportManager.seekNextSupport(constraint.getId(), variablePosition, index)) {
					domain.removeElementAt(index, constraint);
			}
		}
	}

	public void display() {
		super.display();

		System.out.print("  nbConflicts : ");
		Elements elements = domain.getElements();
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			System.out.print(index + "->" + nbConflicts[index] + " ");
		}
		System.out.println("\n  nbMaxConflicts = " + nbMaxConflicts);
	}

	private boolean controlNbConflicts() {
		Elements elements = domain.getElements();
		if (nbMaxConflicts == -10) {
			for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				if (nbConflicts[index] != -10)
					return false;
			}
			return true;
		}
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			if (nbConflicts[index] == -10)
				return false;
		}
		return true;
	}

}
