package norvetix.propagation.forward.sac;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * Implements a SAC technique that works by considering assumptions (branches).
 * 
 */
public class SingletonArcConsistency3 extends SingletonArcConsistency {

	/*************************************************************************
	 ***** Structure
	 *************************************************************************/

	/**
	 * Queue of pairs (variable,value) that remain to be singleton tested and
	 * which are ordered according to a kind of heuristic.
	 */
	protected QueueT queue;

	/**
	 * Indicates whether maximal extensions for new branches must be investigated
	 */
	protected boolean maximumBranchExtension = false;

	/*************************************************************************
	 ***** Data
	 *************************************************************************/

	/**
	 * Indicates if SAC must be stopped as soon as a solution has been found.
	 */
	protected boolean stopSACWhenFoundSolution = false;

	/** For statistics */
	protected int nbBuiltBranches, sumBranchSizes;

	/*************************************************************************
	 ***** Getters / Setters
	 *************************************************************************/

	public int getNbBuiltBranches() {
		return nbBuiltBranches;
	}

	public int getSumBranchSizes() {
		return sumBranchSizes;
	}

	/*************************************************************************
	 ***** Building
	 *************************************************************************/

	@Override
	public void attachTo(Solver solver) {
		super.attachTo(solver);
		this.queue = new QueueT(this, true);
	}

	/**
	 * Undoes assignments from a branch
	 * 
	 * @param branchSize
	 *            the number of assignments of the branch to undo
	 */
	protected void undoAssignmentsFromBranch(int branchSize) {
		// The branch's assignments are the most recent past variables, so popping the last past
		// variable branchSize times undoes them newest first. Each undo of an assignment comes
		// before the undo of its propagation. Supports and backtracking-triggered constraints are
		// restored only once the solver is back at the depth where the branch started.
		for (int i = 0; i < branchSize; i++) {
			Variable lastVariable = solver.getVariableManager().getLastPastVariable();
			solver.undoAssignmentOf(lastVariable);
			solver.undoPropagationOf(lastVariable);
		}
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		for (Constraint c : solver.getProblem().getConstraintsTriggeredUponBacktracking())
			c.triggerUponBacktracking();
	}

	/**
	 * Removes a value which has been shown to be SAC-inconsistent, and maintain SAC afterwards if new opportunities are
	 * available (when filtering variables from root propagation list).
	 * 
	 * @param variable
	 *            the variable from which a value must be removed
	 * @param index
	 *            the index of the value to be removed
	 * @return <code>true</code> if SAC has been maintained
	 */
	protected boolean removeSingletonArcInconsistentValue(Variable variable, int index) {
		nbEffectiveSingletonTests++;
		variable.getDomain().removeElementAt(index);

		// An emptied domain means no value of this variable survives, so the variable becomes the
		// culprit and SAC fails without any propagation.
		if (variable.getCurrentDomainSize() == 0) {
			this.culprit = variable;
			return false;
		}
		// Supports and backtracking-triggered constraints are brought back to the current depth
		// before arc consistency is run on the reduced domain.
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		for (Constraint c : solver.getProblem().getConstraintsTriggeredUponBacktracking())
			c.triggerUponBacktracking();
		assert propagationSet.controlClear();
		return super.checkArcConsistencyAfterRefutationOf(variable, solver.getCurrentDepth() + 1);
	}

	/**
	 * Indicates if it is possible to try another extension of the (possibly empty) current branch from a contradiction
	 * identified for the pair (variable,index).
	 * 
	 * @param variable
	 *            the variable
	 * @param index
	 *            the index of a value in the domain of the variable
	 * @return <code>true</code> if it must be possible to try another extension of the (possibly empty) current branch
	 *         from the pair (variable,index).
	 */
	protected boolean canTryAnotherExtensionInsteadOf(Variable variable, int index) {
		// Only called when the branch is non-empty and still assigned. The value is therefore
		// removed under the branch assumptions, not at the state SAC started from. The caller has
		// already put the pair back in the queue.
		supportManager.restoreSupportsOfFutureVariables(solver.getCurrentDepth());
		variable.getDomain().removeElementAt(index);
		return checkArcConsistencyAfterRefutationOf(variable, solver.getCurrentDepth() + 1);
	}

	/**
	 * Deals with a newly built branch: cleansing and removing assignments from solver
	 * 
	 * @param branchSize
	 *            the size of the new branch that has been built
	 */
	protected void dealWithNewBranch(int branchSize) {
		// Size 0 only happens when the queue yields no cell at the start. Clearing it ends the
		// while loop of makeSAC, which would otherwise keep calling buildBranch while queue.size()
		// stays above 0.
		if (branchSize == 0) // the FAIL branch: no need to keep anything
			queue.clear();
		else {
			undoAssignmentsFromBranch(branchSize);
			sumBranchSizes += branchSize;
			nbBuiltBranches++;
		}
	}

	/**
	 * Builds a branch after extracting from the queue the next pair (variable,value) to be tested. Then, the queue is
	 * updated and the branch is extended while possible, or the process is stopped when a contradiction holds. So, when
	 * a branch has been built, it may have been extended (inference); but, when no branch has been built, it may be
	 * because a contradiction has been encountered at the first extension.
	 * 
	 * @return <code>false</code> iff detection of a contradiction
	 */
	protected boolean buildBranch() {
		int currentBranchSize = 0;

		for (Constraint c : solver.getProblem().getConstraintsTriggeredUponBacktracking())
			c.triggerUponBacktracking();

		for (QueueT.Cell cell = queue.getCellForNextAssignment(); cell != null; cell = queue
				.getCellForNextAssignment()) {
			Variable variable = cell.getVariable();
			int index = cell.getIndex();
			queue.remove(cell);

			if (variable.getDomain().getCurrentSize() == 1)
				nbFoundSingletons++;
			assert !variable.isAssigned() && variable.getDomain().hasIndex(index) && propagationSet.controlClear();

			nbSingletonTests++;
			solver.doAssignment(variable, index); // we assign the value
			if (checkArcConsistencyAfterAssignmentOf(variable)) { // we check SAC
				currentBranchSize++;
				// A depth equal to the number of variables means every variable is assigned, so
				// the branch is a full solution.
				if (solver.getCurrentDepth() == solver.getNbVariables())
					solver.dealWithNewSolution();
				// we can then go on: next value of the queue (for the next iteration of the loop)
			} else { // an inconsistent assignment has been found
				solver.undoAssignmentOf(variable); // thus, we restore the current state
				solver.undoPropagationOf(variable);
				// With nothing assigned before it, the failure comes from the current state alone,
				// so this value is SAC-inconsistent and is removed at once.
				if (currentBranchSize == 0) // we can know that pair is singleton arc inconsistent
					return removeSingletonArcInconsistentValue(variable, index);
				queue.add(variable, index); // we add the cell to be singleton tested again
				// Short-circuit: when maximal extension is off, the domain is not touched and the
				// branch ends here. When it is on, the branch keeps growing unless removing the
				// value under the branch also fails.
				if (!maximumBranchExtension || !canTryAnotherExtensionInsteadOf(variable, index)) {
					queue.setPriorityOf(variable, index); // we prioritize this value (to be tested later but first)
					break; // we exit the loop
				}
			}
		}
		// we now deal with the built branch (maybe it has size 0)
		dealWithNewBranch(currentBranchSize);
		return true;
	}

	/**
	 * This method is the core of the SAC technique which is based on branches (or assumptions).
	 * 
	 * @return <code>false</code> iff detection of a contradiction
	 */
	@Override
	protected boolean makeSAC() {
		// With a variant above 0, removals do not refill the queue during a pass, and the do-while
		// repeats whole passes while a pass removed a value. Otherwise each removal refills the
		// queue and resets nb, so the do-while runs once.
		boolean singleSupport = ConfigurationManager.getInt(getLevel(), getPhase() + "/" + "propagationTechnique",
				"variant") > 0;

		// we start by initializing the number of built branches
		nbBuiltBranches = 0;
		sumBranchSizes = 0;
		long nb;
		do {
			nb = nbEffectiveSingletonTests;

			queue.fill(boundConsistency);

			while (queue.size() > 0) {
				if (!buildBranch())
					return false; // detection of contradiction

				// Returning here skips the final assertion, since the queue may still hold
				// untested pairs.
				if (stopSACWhenFoundSolution && solver.getResolution().isFinished())
					return true;

				// We can start a new (special) pass
				if (!singleSupport && nbEffectiveSingletonTests > nb) {
					nb = nbEffectiveSingletonTests;
					queue.fill(boundConsistency);
				}
			}
			// we have achieved one more pass
			System.out.println("\n   after pass, nbValuesRemoved = " + solver.getStatistics().computeNbRemovals());

		} while (nbEffectiveSingletonTests > nb); // a (regular) pass succeed in removal one more value, so we perform
													// another (regular) pass

		assert solver.getResolution().isFinished() || (controlConsistency(false) && controlSingletonArcConsistency());
		return true;
	}

}
