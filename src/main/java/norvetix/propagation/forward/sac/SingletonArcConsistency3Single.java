package norvetix.propagation.forward.sac;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.solvers.variableManagers.VariableManager;
import norvetix.tools.Stopwatch;
import norvetix.tools.math.CompositionMaker;
import norvetix.xml.OutputManager;

/**
 * Implements a SAC technique that works by considering assumptions (branches).
 * 
 */
public class SingletonArcConsistency3Single extends SingletonArcConsistency {

	/*************************************************************************
	 ***** Structure
	 *************************************************************************/

	/**
	 * The branch that is currently built for doing singleton arc consistency
	 */
	private Branch branch;

	/**
	 * Indicates whether maximal extensions for new branches must be investigated
	 */
	private boolean maximumBranchExtension = false;

	/*************************************************************************
	 ***** Data
	 *************************************************************************/

	/**
	 * Indicates if the last branch that has been built is an inference, i.e. it has been inferred from another
	 * (positive or negative) branch.
	 */
	private boolean lastBranchWasInference;

	/**
	 * For statistics
	 */
	protected int nbBuiltBranches, cumulBranchSizes;

	public int getNbBuiltBranches() {
		return nbBuiltBranches;
	}

	private int nbUntestedVariables; // number of untested variables

	private boolean[] untestedVariables; // boolean array that indicates if the corresponding variable must be tested or
											// not

	private Variable lastFailedVariable; // variable for which a failure has been encountered during the last call to the
											// current buildBranch method (or null)
	private int lastFailedIndex; // index in the domain of the last failed variable where a failure has been encountered
									// during the last call to the current buildBranch method

	private Variable selectedVariable; // the currently selected variable
	private int selectedIndex; // the currently selected index for the above variable

	/*************************************************************************
	 ***** Untested
	 *************************************************************************/

	/**
	 * Makes a variable untested/tested
	 * 
	 * @param position
	 *            the position of the variable
	 * @param untested
	 *            indicates whether the status of the variable must be untested (true) or tested (false).
	 */
	private void setUntested(int position, boolean untested) {
		// The count changes only when the flag actually flips, so repeated calls with the same
		// status never count twice.
		if (untestedVariables[position] != untested) {
			untestedVariables[position] = untested;
			nbUntestedVariables += (untested) ? 1 : -1;
		}
		assert controlUntested();
	}

	/*************************************************************************
	 ***** Heuristics
	 *************************************************************************/

	/**
	 * Number of heuristics used in turn for selecting the next variable to be tested
	 */
	private int nbHeuristics = 3;

	/*************************************************************************
	 ***** Method to build the inference manager
	 *************************************************************************/

	/**
	 * Builds the inference manager
	 */
	protected void buildInferenceManager() {
		branch = new Branch(solver);
	}

	/*************************************************************************
	 ***** Building
	 *************************************************************************/

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		this.untestedVariables = new boolean[solver.getNbVariables()];
	}

	/**
	 * Initializes the instance
	 */
	private void initialize() {
		// we transform all "future" variables to "untested" variables (a variable is future when it has not been assigned
		// yet)
		Variable[] variables = solver.getVariables();
		// Every future variable becomes untested again and the count is taken from the variable
		// manager. controlUntested checks that both agree.
		for (int i = 0; i < untestedVariables.length; i++)
			untestedVariables[i] = variables[i].isFuture();
		nbUntestedVariables = solver.getVariableManager().getNbFutureVariables();
		// we create a brand new branch
		branch = new Branch(solver);

		assert controlUntested();
	}

	/**
	 * Undoes assignments from a branch
	 * 
	 * @param branch
	 *            the branch to undo the assignments from
	 */
	protected void undoAssignmentsFromBranch(Branch branch) {
		// Undone from last added to first, the reverse of assignment order, before supports are
		// restored at the depth the branch started from.
		for (int i = branch.getCurrentSize() - 1; i >= 0; i--) {
			solver.undoAssignmentOf(branch.getVariable(i));
			solver.undoPropagationOf(branch.getVariable(i));
		}
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		for (Constraint c : solver.getProblem().getConstraintsTriggeredUponBacktracking())
			c.triggerUponBacktracking();
	}

	/**
	 * Manages an assignment which has been shown to be SAC-inconsistent: remove the value, restore the state that was in
	 * solver before trying the assignment, and maintain SAC for other values after removal of the value.
	 * 
	 * @param variable
	 *            the variable from which a value must be removed
	 * @param index
	 *            the index of the value to be removed
	 * @return <code>true</code> if SAC has been maintained
	 */
	protected boolean manageInconsistentAssignment(Variable variable, int index) {
		nbEffectiveSingletonTests++;
		variable.getDomain().removeElementAt(index);
		// An emptied domain makes the whole problem inconsistent, so this variable is reported as
		// the culprit.
		if (variable.getCurrentDomainSize() == 0) {
			this.culprit = variable;
			return false;
		}
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		for (Constraint c : solver.getProblem().getConstraintsTriggeredUponBacktracking())
			c.triggerUponBacktracking();
		assert propagationSet.controlClear();
		if (!super.checkArcConsistencyAfterRefutationOf(variable, solver.getCurrentDepth() + 1))
			return false;
		// After a removal, every future variable becomes untested again and a fresh branch is
		// created. makeSAC then retests all of them against the reduced domains.
		initialize();
		return true;
	}

	/**
	 * Indicates if it is possible to try another extension of the current branch
	 * 
	 * @param variable
	 *            the lastly assigned variable (the last added to the branch)
	 * @param index
	 *            the index of a value in the current domain of the variable
	 * @return <code>true</code> if it must be possible to try another extension of the branch, <code>false</code> if
	 *         the instantiation of the last variable is necessary.
	 */
	protected boolean canTryAnotherExtensionInsteadOf(Variable variable, int index) {
		// With an empty branch, the failed value must be removed by manageInconsistentAssignment
		// in buildBranch. Removing it here as well would remove it twice.
		if (!maximumBranchExtension || branch.getCurrentSize() == 0)
			return false;
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		for (Constraint c : solver.getProblem().getConstraintsTriggeredUponBacktracking())
			c.triggerUponBacktracking();
		// The value is removed under the current branch. When this returns true, makeSelection
		// picks the failed variable again with its first remaining valid index.
		variable.getDomain().removeElementAt(index);
		if (variable.getCurrentDomainSize() == 0)
			return false;
		propagationSet.initAfterModificationOf(variable);
		// we check for consistency (propagation list has been initialized just above)
		return checkConsistencyOfPropagationSet();
	}

	/**
	 * Deals with a newly built branch
	 * 
	 * @param branch
	 *            the new branch that has been built
	 */
	protected void dealWithNewBranch(Branch branch) {
		undoAssignmentsFromBranch(branch);
		cumulBranchSizes += branch.getCurrentSize();
		nbBuiltBranches++;
	}

	/**
	 * Dynamically selects a free variable (this method is called when there is a dynamic heuristic).
	 * 
	 * @param onlyUntested
	 *            indicates if only untested variables should be considered.
	 * @return a variable with the optimal value for the current heuristic
	 */
	private Variable selectNextVariable(boolean onlyUntested) {
		Variable bestVariable = null;
		// Any real score beats this start value. With onlyUntested false, at least one future
		// variable is needed for a result.
		double bestResult = -Long.MAX_VALUE;
		VariableManager variableManager = solver.getVariableManager();
		Variable future = variableManager.getFirstFutureVariable();
		while (future != null) {
			// we run through the future variables through forward link of 'next' field
			if (!onlyUntested || untestedVariables[future.getId()]) {
				assert !onlyUntested || !branch.has(future);
				double result = 0;
				// Mode 0 prefers small domains, mode 1 uses the negated maxMinD composition, and
				// mode 2 uses weighted degree per value. For example, weighted degree 12 over 4
				// values scores 3.0.
				if (selectionMode == 0)
					result = -future.getDomain().getCurrentSize();
				else if (selectionMode == 1)
					result = -CompositionMaker.maxMinD(future.getDomain().getCurrentSize(), future.getDynamicDegree(),
							solver.getProblem().getMaxVariableDegree());
				else
					result = ((double) future.getWeightedDegree()) / future.getDomain().getCurrentSize();
				// Strict comparison keeps the first variable met, in future-variable order, on
				// ties.
				if (result > bestResult) {
					bestVariable = future;
					bestResult = result;
				}
			}
			future = variableManager.getNextFutureVariableAfter(future);
		}
		assert bestVariable != null : "onlyUntested = " + onlyUntested;
		return bestVariable;
	}

	/**
	 * Stores the currently used selection mode
	 */
	private int selectionMode = -1;

	/**
	 * Makes a selection of the next variable and of the next value to be tested
	 */
	private void makeSelection() {
		// Once nbHeuristics branches exist, a variable that just failed is retried first. Its
		// failed index is reused if still present, otherwise its first valid index.
		if (lastFailedVariable != null && nbBuiltBranches >= nbHeuristics) {
			selectedVariable = lastFailedVariable;
			selectedIndex = (!lastFailedVariable.getDomain().hasIndex(lastFailedIndex)) ? lastFailedVariable.getDomain()
					.getFirstValidIndex() : lastFailedIndex;
		} else {
			// Untested variables are preferred; once none remain, any future variable can extend
			// the branch.
			selectedVariable = selectNextVariable(nbUntestedVariables > 0);
			selectedIndex = selectedVariable.getDomain().getFirstValidIndex();
		}
		// Cleared so that a failed variable is forced back in only once in a row.
		lastFailedVariable = null;
		assert !selectedVariable.isAssigned() && selectedVariable.getDomain().hasIndex(selectedIndex)
				&& propagationSet.controlClear();
	}

	/**
	 * Builds a branch by adding to the current branch a 'safe' extension.
	 * 
	 * @param branch
	 *            the current branch
	 * @return <code>true</code> if a branch has been built (maybe an empty one)
	 */
	protected boolean buildBranch(Branch branch) {
		branch.clear();

		for (Constraint c : solver.getProblem().getConstraintsTriggeredUponBacktracking())
			c.triggerUponBacktracking();

		// Starting from -1, the first branch uses mode 0, then 1, 2, 0, and so on.
		selectionMode = (selectionMode + 1) % nbHeuristics;
		boolean finished = false;
		while (!finished) {
			makeSelection(); // a variable together with an index for one of its value is selected

			// we assign the variable/value and reduce the domains; we determine if we stop this process after the
			// reduction
			nbSingletonTests++;
			solver.doAssignment(selectedVariable, selectedIndex);

			// propagationSet must have been initialized before calling checkConsistencyOfPropagationSet()
			propagationSet.initAfterModificationOf(selectedVariable);
			boolean consistent = checkConsistencyOfPropagationSet();

			if (consistent) { // if reductions continue, we add the var/value to the branch
				setUntested(selectedVariable.getId(), false); // the selected var is no longer 'untested', it is tested
				// All variables are assigned, so the branch is a solution. It is still added so
				// dealWithNewBranch undoes it with the rest.
				if (solver.getCurrentDepth() == solver.getNbVariables()) {// we have found a solution
					solver.dealWithNewSolution();
					finished = true; // terminate the search
				}
				branch.add(selectedVariable, selectedIndex);
			} else { // a contradiction has been detected: we must choose another variable for branch extension
				// Kept so the next makeSelection can retry this variable, possibly in the next
				// call to buildBranch.
				lastFailedVariable = selectedVariable;
				lastFailedIndex = selectedIndex;
				solver.undoAssignmentOf(selectedVariable);
				solver.undoPropagationOf(selectedVariable);
				// we try to switch to another value for the last selected variable (if possible)
				finished = !canTryAnotherExtensionInsteadOf(selectedVariable, selectedIndex);
			}
		}
		// The branch is empty only when the very first assignment failed from the current state,
		// so that value is SAC-inconsistent.
		if (branch.getCurrentSize() == 0) // if reductions stops (because of a inconsistent aux node), and initial branch is
											// empty
			return manageInconsistentAssignment(selectedVariable, selectedIndex); // and the selected var is now a tested var,
																					// with the selected value that has been
																					// removed

		// we now deal with the current branch (NEGATIVE or WEAK POSITIVE)
		dealWithNewBranch(branch);
		return true;
	}

	/**
	 * This method is the core of the SAC technique
	 * 
	 * @return <code>false</code> iff detection of a contradiction; <code>true</code> otherwise
	 */
	@Override
	protected boolean makeSAC() {
		Stopwatch stopwatch = new Stopwatch();
		// we start by initializing the number of built branches
		nbBuiltBranches = 0;
		cumulBranchSizes = 0;

		// we initialize the collections corresponding to the variables that remain to be considered
		initialize();

		boolean consistent;
		// The count drops only when an assignment succeeds, and manageInconsistentAssignment
		// resets it after each removal.
		while (nbUntestedVariables > 0) { // in order to memorize some history, we deal with all variables (long term)
			consistent = buildBranch(branch);
			if (!consistent)
				return false; // detection of a contradiction
			if (solver.getResolution().isFinished())
				return true;

			// stops after 40 seconds of cpu time
			if (nbBuiltBranches > 1 && (stopwatch.getCurrentCpuTime() / 1000.0) > 40.0 && branch.getCurrentSize() > 0) {
				OutputManager.printInfo("Stopping ESAC");
				break;
			}
		}

		return true;
	}

	/**
	 * Outside makeSAC, assignments and refutations are propagated by arc consistency only.
	 */
	@Override
	public boolean checkConsistencyAfterAssignmentOf(Variable variable) {
		return checkArcConsistencyAfterAssignmentOf(variable);
	}

	@Override
	public boolean checkConsistencyAfterRefutationOf(Variable variable, int variableDepth) {
		return checkArcConsistencyAfterRefutationOf(variable, variableDepth);
	}

	/*************************************************************************
	 ***** Controlling
	 *************************************************************************/

	private boolean controlUntested() {
		// Fails if a flagged variable is not future, or if the number of flags differs from
		// nbUntestedVariables.
		int cpt = 0;
		for (int i = 0; i < untestedVariables.length; i++) {
			if (untestedVariables[i]) {
				if (!solver.getVariable(i).isFuture())
					return false;
				cpt++;
			}
		}
		if (cpt == nbUntestedVariables)
			return true;
		return false;
	}
}
