/*
 * Generates a random problem from parameters: nbVariables variables over 0..domainSize-1 and
 * nbConstraints extension constraints of the given arity. setParametersOfInstance reads the
 * parameters and offsets the seed by the instance number, so successive instances differ.
 * addConstraints draws the constraint scopes from a list generator seeded with that seed. For each
 * scope it fixes a number of disallowed tuples, taken from tightness either directly or as a
 * proportion of the scope's tuple count. It passes that number, one shared Random and length to
 * each constraint. getInstanceName joins every parameter into the name, so the name identifies the
 * instance.
 */
package problems.structuredRandomProblem;

import norvetix.constraints.Constraint;
import norvetix.constraints.random.RandomExtensionConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.randomLists.CoarseProportionRandomListGenerator;
import norvetix.tools.randomLists.ProportionRandomListGenerator;

import java.util.Random;

public class Problem0 extends Problem {

	public String getName() {
		return "Structured Random Problem";
	}

	public String getInstanceName() {
		String s = "srand-" + ((Parameters)parameters).arity + "-" + ((Parameters)parameters).nbVariables + "-" + ((Parameters)parameters).domainSize;
		s += "-" + ((Parameters)parameters).nbConstraints;
		if ((((Parameters)parameters).tightnessMode == 1) || (((Parameters)parameters).tightnessMode == 2)) {
			// In modes 1 and 2 tightness is a proportion written in thousandths and padded to
			// three digits: 0.083 gives t = 83 and the suffix "083", 0.5 gives "500". Other modes
			// round tightness to a whole number.
			long t = Math.round(1000*((Parameters)parameters).tightness);
			s += "-" + (t < 10 ? "00" : t < 100 ? "0" : "") + t; // to get "083" instead of "83", for instance.
		}
		else
			s += "-" + Math.round(((Parameters)parameters).tightness);
		s += "-" + ((Parameters)parameters).length;
		s += "-" + ((Parameters)parameters).seed;
		return s;
	}

	public String getDescription() {
		return "This is a random instance generated from RBGenerator.";
	}

	/**
	 * Prompt shown when tightnessMode is requested.
	 */
	private String stringMode = "Tightness Mode\n" +
							"  0 : tightness= nb of no goods \n" +
							"  1 : tightness = proportion of no goods ";

	class Parameters implements IParameters {
		int nbVariables = ArgumentsManager.getIntParameter("nbVariables", "Nb of variables : ", 1, 10000);
		int domainSize = ArgumentsManager.getIntParameter("domainSize", "Variable domain Size : ", 2, 10000);
		int arity = ArgumentsManager.getIntParameter("arity", "Constraint arity : ", 2, 1000);
		int nbConstraints = ArgumentsManager.getIntParameter("nbConstraints", "Nb of constraints : ", 1, 1000000);
		int tightnessMode;
		double tightness;
		long seed;
		int length;
		Parameters(int numInstance) {
			tightnessMode = ArgumentsManager.getIntParameter("tightnessMode", stringMode, 0, 4);
			tightness = ArgumentsManager.getDoubleParameter("tightness", "Tightness : ", 0, 100000);
			// Adding numInstance to the base seed gives each instance number its own random
			// sequence, e.g. base seed 10 and instance 3 give 13.
			seed = ArgumentsManager.getLongParameter("seed", "Seed : ", Long.MIN_VALUE, Long.MAX_VALUE) + numInstance;
			length = ArgumentsManager.getIntParameter("length", "Length : ", 0, 100000);
		}
	}

	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters(numInstance);
	}

	protected void addVariables() {
		Parameters p = (Parameters)parameters;
		for (int i = 0; i < p.nbVariables; i++)
			addVariable(new Variable(this, 0, p.domainSize-1));
	}
	/**
	 * Multiplies the current domain sizes of the scope to get its tuple count, then truncates
	 * tightness times that count: three variables of size 10 give 1000 tuples, and tightness 0.25
	 * gives 250 disallowed tuples.
	 */
	private long computeNbUnallowedTuplesFrom(Variable[] variables, double tightness) {
		long cpt = 1;
		for (int i = 0; i < variables.length; i++)
			cpt *= variables[i].getDomain().getCurrentSize();
		return (long)(tightness * cpt);
	}
	protected void addConstraints() {
		Parameters p = (Parameters)parameters;
		// One Random is shared by all constraints, so each constraint's tuples depend on the draws
		// made for the constraints before it.
		Random random = new Random(p.seed); 
		ProportionRandomListGenerator r = new CoarseProportionRandomListGenerator(p.nbVariables,p.arity,p.seed); 
		// Each returned row holds arity variable indices and serves as one constraint scope; there
		// are nbConstraints rows.
		int[][] elements = r.selectTuples(p.nbConstraints,0,false,false);
		for (int i = 0; i < elements.length; i++)  {
			Variable[] involvedVariables = new Variable[p.arity];
			for (int j = 0; j < involvedVariables.length; j++)
				involvedVariables[j] = getVariable(elements[i][j]);
			// Mode 0 uses tightness as an absolute count; every other mode treats it as a
			// proportion of the scope's tuples.
			long nbDisallowedTuples = (p.tightnessMode == 0) ? (long)p.tightness : computeNbUnallowedTuplesFrom(involvedVariables, p.tightness);
			Constraint constraint = new RandomExtensionConstraint(this, involvedVariables, nbDisallowedTuples, random, 0, p.length);
			addConstraint(constraint);
		}
	}
}
