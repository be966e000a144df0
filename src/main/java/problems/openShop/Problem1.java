package problems.openShop;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

/**
 * The abstract open shop: the variables of {@link Problem0}, in the same order, whose values stand for sets of
 * concrete values. An abstract start time a stands for the start times from a * timeGranularity to
 * (a + 1) * timeGranularity - 1 (within the time limit); an abstract machine g stands for the machines m with
 * m / machineGranularity = g. The abstraction mode says what is abstracted: 0 the start times only, 1 the machines
 * only, 2 both; what is not abstracted keeps its concrete values (granularity 1). Each constraint of Problem0 is
 * replaced by its abstraction: a tuple of abstract values is allowed iff some tuple of concrete values that they
 * stand for is allowed, so that every concrete solution maps to an abstract one.
 */
public class Problem1 extends Problem {

	private int nbJobs, nbOperations, timeLimit;

	/** machineDurations[job][machine] is the duration of the operation of the job on the machine. */
	private int[][] machineDurations;

	/** uses[m] is the abstract machine of the concrete machine m. */
	private int[] uses;

	class Parameters implements IParameters {
		int abstractionMode = ArgumentsManager.getIntParameter("abstractionMode", "Abstraction mode (0: times, 1: machines, 2: both) : ", 0, 2);
		int timeGranularity = abstractionMode == 1 ? 1 : ArgumentsManager.getIntParameter("timeGranularity", "Time granularity : ", 1, timeLimit + 1);
		int machineGranularity = abstractionMode == 0 ? 1 : ArgumentsManager.getIntParameter("machineGranularity", "Machine granularity : ", 1, nbOperations);
	}

	private Parameters p;

	@Override
	public String getName() {
		return "Abstract Open Shop";
	}

	public int getAbstractionMode() {
		return p.abstractionMode;
	}

	/**
	 * Returns the least concrete start time for which the abstract start time stands.
	 */
	public int getMinOf(int abstractTime) {
		return abstractTime * p.timeGranularity;
	}

	/**
	 * Returns the greatest concrete start time for which the abstract start time stands.
	 */
	public int getMaxOf(int abstractTime) {
		return Math.min(timeLimit, abstractTime * p.timeGranularity + p.timeGranularity - 1);
	}

	/**
	 * Returns the abstract machine of each concrete machine.
	 */
	public int[] getUses() {
		return uses;
	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		Problem0 problem0 = (Problem0) getResolution().getProblem(0);
		nbJobs = problem0.getNbJobs();
		nbOperations = problem0.getNbOperations();
		timeLimit = problem0.getTimeLimit();
		parameters = p = new Parameters();
		machineDurations = new int[nbJobs][];
		for (int i = 0; i < nbJobs; i++)
			machineDurations[i] = problem0.getMachineDurations(i);
		uses = new int[nbOperations];
		for (int m = 0; m < nbOperations; m++)
			uses[m] = m / p.machineGranularity;
	}

	@Override
	protected void addVariables() {
		for (int i = 0; i < nbJobs * nbOperations; i++)
			addVariable(new Variable(this, 0, timeLimit / p.timeGranularity));
		for (int i = 0; i < nbJobs * nbOperations; i++)
			addVariable(new Variable(this, 0, uses[nbOperations - 1]));
	}

	private Variable getOperationVariable(int i, int j) {
		return variables[i * nbOperations + j];
	}

	private Variable getMachineVariable(int i, int j) {
		return variables[nbJobs * nbOperations + i * nbOperations + j];
	}

	private int getNbMachinesOf(int abstractMachine) {
		return Math.min(nbOperations, (abstractMachine + 1) * p.machineGranularity) - abstractMachine * p.machineGranularity;
	}

	/**
	 * Returns the least duration of the operations of the job on the machines for which the abstract machine
	 * stands.
	 */
	private int getMinDurationOf(int job, int abstractMachine) {
		int min = Integer.MAX_VALUE;
		for (int m = 0; m < nbOperations; m++)
			if (uses[m] == abstractMachine)
				min = Math.min(min, machineDurations[job][m]);
		return min;
	}

	/**
	 * [time(i,j), time(i,j+1), machine(i,j)]: the operation j can end by the start of j+1.
	 */
	class AbstractOrderedOperation extends Constraint {

		private final int job;

		AbstractOrderedOperation(Variable[] variables, int job) {
			super(Problem1.this, variables);
			this.job = job;
		}

		@Override
		public boolean checkRealValues(int[] realValues) {
			return getMinOf(realValues[0]) + getMinDurationOf(job, realValues[2]) <= getMaxOf(realValues[1]);
		}
	}

	/**
	 * Two operations of a job use different machines: equal abstract machines are allowed when they stand for
	 * several machines.
	 */
	class AbstractDifferentFrom extends Constraint {

		AbstractDifferentFrom(Variable[] variables) {
			super(Problem1.this, variables);
		}

		@Override
		public boolean checkRealValues(int[] realValues) {
			return realValues[0] != realValues[1] || getNbMachinesOf(realValues[0]) > 1;
		}
	}

	/**
	 * [time(i,j), time(k,l), machine(i,j), machine(k,l)]: two operations of different jobs on the same machine do
	 * not overlap.
	 */
	class AbstractNo4Overlapping extends Constraint {

		private final int job0, job1;

		AbstractNo4Overlapping(Variable[] variables, int job0, int job1) {
			super(Problem1.this, variables);
			this.job0 = job0;
			this.job1 = job1;
		}

		@Override
		public boolean checkRealValues(int[] realValues) {
			if (realValues[2] != realValues[3] || getNbMachinesOf(realValues[2]) > 1)
				return true;
			int machine = realValues[2] * p.machineGranularity;
			return getMinOf(realValues[0]) + machineDurations[job0][machine] <= getMaxOf(realValues[1])
					|| getMinOf(realValues[1]) + machineDurations[job1][machine] <= getMaxOf(realValues[0]);
		}
	}

	@Override
	protected void addConstraints() {
		for (int i = 0; i < nbJobs; i++)
			for (int j = 0; j < nbOperations - 1; j++) {
				addConstraint(new AbstractOrderedOperation(new Variable[] { getOperationVariable(i, j), getOperationVariable(i, j + 1), getMachineVariable(i, j) }, i));
				for (int k = j + 1; k < nbOperations; k++)
					addConstraint(new AbstractDifferentFrom(new Variable[] { getMachineVariable(i, j), getMachineVariable(i, k) }));
			}
		for (int i = 0; i < nbJobs; i++)
			for (int j = 0; j < nbOperations; j++)
				for (int k = i + 1; k < nbJobs; k++)
					for (int l = 0; l < nbOperations; l++)
						addConstraint(new AbstractNo4Overlapping(new Variable[] { getOperationVariable(i, j), getOperationVariable(k, l), getMachineVariable(i, j),
								getMachineVariable(k, l) }, i, k));
	}
}
