/*
 * Generates an open-shop instance and states it as a constraint problem over start times. Random
 * durations and per-job machine permutations come from fixed seeds. In the alternative model each
 * operation also gets a machine variable, a job's operations run in index order, and each duration
 * depends on the chosen machine. Otherwise machines are fixed, and NoOverlapping pairs forbid
 * clashes on a machine and within a job. computeCurrentEvaluation estimates a makespan from the
 * earliest remaining starts, and computeLBFor gives the lower bound printed at setup.
 */
package problems.openShop;

import norvetix.constraints.Constraint;
import norvetix.constraints.binary.DifferentFrom;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.Categories;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.elements.Elements;
import norvetix.tools.math.BratleyRandomizer;

import java.util.Random;

public class Problem0 extends Problem {
	
	// instance data
	private int nbJobs, nbOperations;
	private int[][] durations;
	private int[][] t;
	private int[][] machines;
	
	public String getName() {
		return "Open Shop";
	}

	public int getNbJobs() {
		return nbJobs;
	}

	public int getNbOperations() {
		return nbOperations;
	}

	public int getTimeLimit() {
		return ((Parameters)parameters).timeLimit;
	}

	class Parameters implements IParameters {
		int nbJobs = ArgumentsManager.getIntParameter("nbJobs", "Number of jobs : ",1,1000);
		int nbOperations = ArgumentsManager.getIntParameter("nbOperations", "Number of operations : ",1,1000);
		
		int timeLimit = ArgumentsManager.getIntParameter("limit", "Time limit : ",1,50000);
		int seed = ArgumentsManager.getIntParameter("seed", "Seed : ",0,50000);
	}
	
	/**
	 * Durations are drawn with getU(1, 99). Each job's machine row starts as 0..nbOperations-1 and
	 * is shuffled by swapping position j with a drawn position in j..nbOperations-1, so every row
	 * stays a permutation of the machines.
	 */
	private void buildDataStructures(long timeSeed, long machineSeed) {
		BratleyRandomizer br = new BratleyRandomizer(timeSeed); 
		durations = new int[nbJobs][nbOperations];
		machines = new int[nbJobs][nbOperations];

		for(int i=0;i<nbJobs;i++)
			for(int j=0;j<nbOperations;j++) {
				durations[i][j] = br.getU(1, 99);
				machines[i][j] = j;
			}

		br.reSeed(machineSeed);
		for(int i=0;i<nbJobs;i++)
			for(int j=0;j<nbOperations;j++) {
				int swtch = br.getU(j,nbOperations-1);
				int temp = machines[i][j];
				machines[i][j] = machines[i][swtch];
				machines[i][swtch] = temp;
			}
		
	}

	private Categories categories;
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		this.parameters = new Parameters();
		
		nbJobs = ((Parameters)parameters).nbJobs;
		nbOperations = ((Parameters)parameters).nbOperations;
		int seed = ((Parameters)parameters).seed;
		categories = new Categories(nbOperations*2, nbJobs, 2, new Random(seed));
		
		// The fixed seeds make durations and machines the same on every run; the seed parameter
		// only feeds the Categories generator, and numInstance is not used.
		buildDataStructures(1166510396,164000672);
		
		System.out.println("LB : " + computeLBFor(durations, machines));
				
		displayInstance();
				
	}
	
	private boolean alternative = true;
	
	private Variable getOperationVariable(int i, int j) {
		// Start-time variables fill the first nbJobs*nbOperations slots in row-major order, as
		// added by addVariables.
		return variables[i * nbOperations + j];
	}

	private Variable getMachineVariable(int i, int j) {
		return variables[nbJobs*nbOperations + i*nbOperations + j];
	}

	int[] getMachineDurations(int job) {
		// Inverts the job's machine permutation so a duration can be looked up by machine:
		// machines [2,0,1] with durations [5,7,9] give [7,9,5].
		int[] t = new int[nbOperations];
		for(int i=0;i<t.length;i++) {
			int machine = machines[job][i];
			t[ machine ] = durations[job][i];
		}
		return t;
	}
	
	protected void addVariables() {
		int timeLimit = ((Parameters)parameters).timeLimit;
		
		// temps
		for(int i=0;i<nbJobs;i++)
			for(int j=0;j<nbOperations;j++)
				addVariable(new Variable(this,0,timeLimit));
		// Machine variables follow all the start-time variables, which the offset in
		// getMachineVariable relies on.
		if(alternative) {
			// machines
			for(int i=0;i<nbJobs;i++)
				for(int j=0;j<nbOperations;j++)
					addVariable(new Variable(this,0,nbOperations-1));
			return;
		}
	}

	class OrderedOperation extends Constraint {

		private int[] durations;
		
		public OrderedOperation(Problem problem, Variable[] variables, int[] durations) {
			super(problem, variables);
			this.durations = durations;
		}

		@Override
		public final boolean checkRealValues(int[] realValues) {
			// Scope is (start j, start j+1, machine of j): operation j, given the duration of the
			// machine it takes, must end no later than operation j+1 starts.
			if(realValues[0] + durations[realValues[2]] <= realValues[1]) {
				return true;
			}
			return false;
		}
		
	}
		
	class No4Overlapping extends Constraint {

		private int[] durations0, durations1;
		
		public No4Overlapping(Problem problem, Variable[] variables, int[] durations0, int[] durations1) {
			super(problem, variables);
			this.durations0 = durations0;
			this.durations1 = durations1;
		}

		@Override
		public final boolean checkRealValues(int[] realValues) {
			// Scope is (start a, start b, machine a, machine b), and only same-machine pairs are
			// checked. Starts 0 and 3 with durations 5 and 4 on one machine give 3+4>0 and 0+5>3,
			// so the pair is rejected.
			if(realValues[2] != realValues[3]) return true;
			if(
				(realValues[1] + durations1[realValues[3]] > realValues[0]) && 
				(realValues[0] + durations0[realValues[2]] > realValues[1])
			) return false;
			return true;
		}
		
	}

	
	protected void addConstraints() {
		if(alternative) {
			// ordre des operations
			for(int i=0;i<nbJobs;i++)
				for(int j=0;j<nbOperations-1;j++) {
					Variable[] involvedVariables = new Variable[]{
							getOperationVariable(i, j), getOperationVariable(i, j+1), getMachineVariable(i, j)};
					// With nbOperations = 1 this loop adds nothing. The inner loop adds
					// DifferentFrom for every pair j<k, so each job's machine variables must take
					// distinct values.
					addConstraint(new OrderedOperation(this, involvedVariables, getMachineDurations(i)));
					// a ce stade, on s'assure que machine(i,j) <> machine(i,k) pour k>j
					for(int k=j+1;k<nbOperations;k++)
						addConstraint(new DifferentFrom(this,new Variable[]{ getMachineVariable(i,j),getMachineVariable(i,k) }));
				} 
			
			// pas d'overlap
			for(int i=0;i<nbJobs;i++)
				for(int j=0;j<nbOperations;j++)
					for(int k=i+1;k<nbJobs;k++)
						for(int l=0;l<nbOperations;l++) {
					
							Variable[] involvedVariables = new Variable[]{
									getOperationVariable(i, j), getOperationVariable(k, l),
									getMachineVariable(i, j),getMachineVariable(k, l)
								};
							
							// Every pair of operations from different jobs gets a constraint,
							// since their machines are only known once the machine variables are
							// set.
							addConstraint(new No4Overlapping(
								this, 
								involvedVariables,
								getMachineDurations(i), 
								getMachineDurations(k)
								));
					
						}
			return;
		}
		
		// pas d'overlap
		for(int i=0;i<nbJobs;i++)
			for(int j=0;j<nbOperations;j++)
				for(int k=i+1;k<nbJobs;k++)
					for(int l=0;l<nbOperations;l++)
						if(machines[i][j] == machines[k][l]) {
							// Without machine variables, only operations of different jobs on the
							// same fixed machine can clash.
							Variable[] involvedVariables = new Variable[]{variables[i*nbOperations+j], variables[k*nbOperations + l]};
							addConstraint(new NoOverlapping(this, involvedVariables, durations[i][j], durations[k][l]));
						}
		
		// pas d'overlap entre les opérations d'un même job
		for(int i=0;i<nbJobs;i++)
			for(int j=0;j<nbOperations;j++)
				for(int k=j+1;k<nbOperations;k++) {
					// Operations of one job may not overlap either, in whichever order they run.
					Variable[] involvedVariables = new Variable[]{variables[i*nbOperations+j], variables[i*nbOperations + k]};
					addConstraint(new NoOverlapping(this, involvedVariables, durations[i][j], durations[i][k]));
				}

	}
	
	private double getMaxDurationOf(int job, int operation) {
		double max = 0;
		
		int[] t = getMachineDurations(job);

		// Scans the machines still in the domain of the operation's machine variable and keeps the
		// largest matching duration; an empty domain yields 0.
		Elements elements = getMachineVariable(job, operation).getDomain().getElements();  
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			max = Math.max(max, t[index] );
		}
		
		return max;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public double computeCurrentEvaluation() {
		// Makespan estimate: the largest first valid start index plus duration over all
		// operations, where the alternative model uses the longest duration still possible for
		// each operation.
		if(alternative) {
			double max = 0;
			
			for(int i=0;i<nbJobs;i++)
				for(int j=0;j<nbOperations;j++)
					max = Math.max(max, variables[i*nbOperations + j].getDomain().getFirstValidIndex()+getMaxDurationOf(i,j));
		
			return max;
		} else {
			double max = 0;
			
			for(int i=0;i<nbJobs;i++)
				for(int j=0;j<nbOperations;j++)
					max = Math.max(max, variables[i*nbOperations + j].getDomain().getFirstValidIndex()+durations[i][j]);
			return max;
		}
	}

	private int sum(int[] values) {
		int s = 0;
		for(int i=0;i<values.length;i++)
			s += values[i];
		return s;
	}
	
	/**
	 * Lower bound on the makespan: the larger of the busiest job's total duration and the busiest
	 * machine's load. Durations [[3,4],[5,1]] with machines [[0,1],[1,0]] give job sums 7 and 6
	 * and machine loads 4 and 9, so the bound is 9. machines[0].length sets the machine count, so
	 * at least one job is required.
	 */
	private int computeLBFor(int[][] durations, int[][] machines) {
		int max = 0;
		for(int i=0;i<durations.length;i++)
			max = Math.max(max, sum(durations[i]));
		for(int k=0;k<machines[0].length;k++) {
			int sum = 0;
			for(int i=0;i<machines.length;i++)
				for(int j=0;j<machines[i].length;j++) {
					if(machines[i][j] == k)
						sum += durations[i][j];
				}
			max = Math.max(max, sum);
		}
			
		return max;
	}
		
	private void displayInstance() {
		System.out.println("Nbjobs = " + nbJobs + " nbOperations = " + nbOperations);
		System.out.println("durations");
		for(int i=0;i<durations.length;i++) {
			for(int j=0;j<durations[i].length;j++)
				System.out.print(durations[i][j] + "\t");
			System.out.println();
		}
		System.out.println("machines");
		for(int i=0;i<machines.length;i++) {
			for(int j=0;j<machines[i].length;j++)
				System.out.print(machines[i][j] + "\t");
			System.out.println();
		}
	}
	
}
