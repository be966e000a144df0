package norvetix.propagation.forward.sac;

import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.solvers.Solver;
import norvetix.tools.math.CompositionMaker;

/**
 * The pairs (variable, value index) that remain to be singleton tested, each at most once. A pair is testable
 * when its variable is not assigned and its value is still present: the other pairs are skipped but kept, since a
 * branch may only have assigned the variable or removed the value for a while. The pair given by
 * {@link #setPriorityOf(Variable, int)} is returned first; then, with a dynamic ordering, the pairs whose variable
 * has the smallest domain, then the largest dynamic degree, else the pairs in the order of their insertion.
 */
public class QueueT {

	/**
	 * A pair (variable, value index) of the queue.
	 */
	public static class Cell {

		private final Variable variable;

		private final int index;

		private Cell previous, next;

		private Cell(Variable variable, int index) {
			this.variable = variable;
			this.index = index;
		}

		public Variable getVariable() {
			return variable;
		}

		public int getIndex() {
			return index;
		}
	}

	private final Solver solver;

	/** True when the pairs are chosen by the heuristic, false when in the order of their insertion. */
	private final boolean dynamicOrdering;

	/** The largest degree of the variables of the problem. */
	private final int maxVariableDegree;

	/** cells[id][index] is the cell of the pair when it is in the queue, null otherwise. */
	private final Cell[][] cells;

	private Cell head, tail;

	private int size;

	/** The cell to return first, or null. */
	private Cell priorityCell;

	/**
	 * Builds an empty queue for the variables of the solver of the technique.
	 * 
	 * @param singletonArcConsistency
	 *            the technique that tests the pairs
	 * @param dynamicOrdering
	 *            true when the pairs are chosen by the smallest domain then the largest dynamic degree of their
	 *            variables, false when they are taken in the order of their insertion
	 */
	public QueueT(SingletonArcConsistency singletonArcConsistency, boolean dynamicOrdering) {
		this.solver = singletonArcConsistency.getSolver();
		this.dynamicOrdering = dynamicOrdering;
		this.maxVariableDegree = solver.getProblem().getMaxVariableDegree();
		Variable[] variables = solver.getVariables();
		cells = new Cell[variables.length][];
		for (Variable variable : variables)
			cells[variable.getId()] = new Cell[variable.getDomain().getMaximumSize()];
	}

	public int size() {
		return size;
	}

	/**
	 * Appends the pair unless it is already in the queue.
	 */
	public void add(Variable variable, int index) {
		if (cells[variable.getId()][index] != null)
			return;
		Cell cell = new Cell(variable, index);
		cells[variable.getId()][index] = cell;
		cell.previous = tail;
		if (tail == null)
			head = cell;
		else
			tail.next = cell;
		tail = cell;
		size++;
	}

	/**
	 * Appends every pair of a future variable and a present value (only the bounds of the domains under bound
	 * consistency) that is not already in the queue.
	 */
	public void fill(boolean boundConsistency) {
		for (Variable x = solver.getVariableManager().getFirstFutureVariable(); x != null; x = solver.getVariableManager().getNextFutureVariableAfter(x)) {
			Domain domain = x.getDomain();
			if (boundConsistency) {
				add(x, domain.getFirstValidIndex());
				add(x, domain.getElements().getLastPresent());
			} else
				for (int index = domain.getFirstValidIndex(); index != -1; index = domain.getNextValidIndexAfter(index))
					add(x, index);
		}
	}

	public void remove(Cell cell) {
		assert cells[cell.variable.getId()][cell.index] == cell;
		cells[cell.variable.getId()][cell.index] = null;
		if (cell.previous == null)
			head = cell.next;
		else
			cell.previous.next = cell.next;
		if (cell.next == null)
			tail = cell.previous;
		else
			cell.next.previous = cell.previous;
		if (cell == priorityCell)
			priorityCell = null;
		size--;
	}

	public void clear() {
		for (Cell cell = head; cell != null; cell = cell.next)
			cells[cell.variable.getId()][cell.index] = null;
		head = tail = priorityCell = null;
		size = 0;
	}

	/**
	 * Makes the pair, which must be in the queue, the first one returned by {@link #getCellForNextAssignment()}.
	 */
	public void setPriorityOf(Variable variable, int index) {
		priorityCell = cells[variable.getId()][index];
		assert priorityCell != null;
	}

	private static boolean isTestable(Cell cell) {
		return !cell.variable.isAssigned() && cell.variable.getDomain().hasIndex(cell.index);
	}

	/**
	 * Returns the next testable pair, which stays in the queue, or null when no pair is testable.
	 */
	public Cell getCellForNextAssignment() {
		if (priorityCell != null && isTestable(priorityCell))
			return priorityCell;
		Cell best = null;
		long bestScore = Long.MAX_VALUE;
		for (Cell cell = head; cell != null; cell = cell.next) {
			if (!isTestable(cell))
				continue;
			if (!dynamicOrdering)
				return cell;
			long score = CompositionMaker.maxMinD(cell.variable.getCurrentDomainSize(), cell.variable.getDynamicDegree(), maxVariableDegree);
			if (score < bestScore) {
				best = cell;
				bestScore = score;
			}
		}
		return best;
	}
}
