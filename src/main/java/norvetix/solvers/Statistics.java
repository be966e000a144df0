package norvetix.solvers;

import norvetix.problem.Variable;
import norvetix.tools.Stopwatch;

/**
 * The statistics of a solver.
 */
public class Statistics {

	private final Solver solver;

	private final Stopwatch stopwatch = new Stopwatch();

	/** The number of assignments made. */
	public long nbAssignments;

	/** The number of failed propagations during the search. */
	public long nbFailures;

	/** The number of values removed at the root, before the search. */
	public long nbRemovalsAtRoot;

	public Statistics(Solver solver) {
		this.solver = solver;
	}

	/**
	 * Returns the number of values currently removed from the domains.
	 */
	public long computeNbRemovals() {
		long nb = 0;
		for (Variable variable : solver.getVariables())
			nb += variable.getDomain().getMaximumSize() - variable.getCurrentDomainSize();
		return nb;
	}

	@Override
	public String toString() {
		return "statistics: assignments=" + nbAssignments + " failures=" + nbFailures + " checks=" + solver.getProblem().getNbConstraintChecks()
				+ " removals=" + nbRemovalsAtRoot + " cpu=" + stopwatch.getCurrentCpuTime() + "ms";
	}
}
