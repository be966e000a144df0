package norvetix.propagation.propagationSets;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;

import java.util.ArrayDeque;

/**
 * The variables whose domains changed and that remain to be propagated, in the order of their first change.
 */
public class PropagationSet {

	protected final ArrayDeque<Variable> queue = new ArrayDeque<Variable>();

	/** present[id] is true iff the variable of that id is in the set. */
	protected final boolean[] present;

	public PropagationSet(Solver solver) {
		present = new boolean[solver.getNbVariables()];
	}

	protected void add(Variable variable) {
		if (!present[variable.getId()]) {
			present[variable.getId()] = true;
			queue.add(variable);
		}
	}

	/**
	 * Records that the constraint (null when no single constraint is the cause) removed values of the variable.
	 */
	public void updateAfterEffectiveRevisionOf(Constraint constraint, Variable variable, int nbRemovals) {
		add(variable);
	}

	/**
	 * Starts a propagation from the variable, just assigned or reduced.
	 */
	public void initAfterModificationOf(Variable variable) {
		clear();
		add(variable);
	}

	public int size() {
		return queue.size();
	}

	/**
	 * Removes and returns the first variable of the set.
	 */
	public Variable pickVariable() {
		Variable variable = queue.poll();
		present[variable.getId()] = false;
		return variable;
	}

	public void clear() {
		for (Variable variable : queue)
			present[variable.getId()] = false;
		queue.clear();
	}

	public boolean controlClear() {
		return queue.isEmpty();
	}
}
