package norvetix.solvers.systematic;

import norvetix.Resolution;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.solvers.systematic.decomposers.Decomposer;
import norvetix.solvers.systematic.decomposers.Decomposer2;
import norvetix.tools.norvetixParameters.ConfigurationManager;

/**
 * A systematic solver whose variables are split into consecutive parts: part k holds the variables whose ids go
 * from k*s to (k+1)*s-1, where s is <code>search/solver@partSize</code> (the last part may be smaller). Each part
 * has a Decomposer2; a technique such as MRDAC2 requires the constraints within the parts up to the current one to
 * be satisfied.
 */
public class DecomposerSolver extends SystematicSolver {

	/** The number of variables of a part. */
	private final int partSize;

	/** The decomposer of each part, by part index. */
	private final Decomposer[] decomposers;

	public DecomposerSolver(Resolution resolution, Problem problem) {
		super(resolution, problem);
		partSize = ConfigurationManager.getInt(getLevelInResolution(), "search/solver", "partSize");
		int nbVariables = problem.getNbVariables();
		decomposers = new Decomposer[(nbVariables + partSize - 1) / partSize];
		for (int k = 0; k < decomposers.length; k++)
			decomposers[k] = new Decomposer2(problem, k * partSize, Math.min(nbVariables, (k + 1) * partSize) - 1);
	}

	public Decomposer[] getDecomposers() {
		return decomposers;
	}

	/**
	 * Returns the part of the last assigned variable, or 0 when no variable is assigned.
	 */
	public int getLevel() {
		Variable variable = variableManager.getLastPastVariable();
		return variable == null ? 0 : variable.getId() / partSize;
	}
}
