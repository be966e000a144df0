package norvetix.propagation.forward.sac;

import norvetix.problem.Variable;
import norvetix.solvers.Solver;

/**
 * The successive assignments of a branch built by a singleton arc consistency technique. A branch is undone
 * through its variables, from the last added to the first, so only the variables are kept.
 */
public class Branch {

	/** The variables of the branch, in the order of their assignments. */
	private final Variable[] variables;

	/** present[id] is true iff the variable of that id belongs to the branch. */
	private final boolean[] present;

	private int currentSize;

	/**
	 * Builds an empty branch for the variables of the solver.
	 */
	public Branch(Solver solver) {
		variables = new Variable[solver.getNbVariables()];
		present = new boolean[solver.getNbVariables()];
	}

	/**
	 * Appends the assignment of the given value index to the variable, which must not belong to the branch.
	 */
	public void add(Variable variable, int index) {
		assert !present[variable.getId()];
		present[variable.getId()] = true;
		variables[currentSize++] = variable;
	}

	public void clear() {
		for (int i = 0; i < currentSize; i++)
			present[variables[i].getId()] = false;
		currentSize = 0;
	}

	public int getCurrentSize() {
		return currentSize;
	}

	/**
	 * Returns the i-th variable added to the branch.
	 */
	public Variable getVariable(int i) {
		return variables[i];
	}

	public boolean has(Variable variable) {
		return present[variable.getId()];
	}
}
