package norvetix;

import norvetix.abstraction.AbstractionManager;
import norvetix.constraints.Constraint;
import norvetix.problem.Optimization;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.xml.OutputManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * The start of the program, and the resolution of one instance: the problems of its abstraction levels (level k is
 * the class <code>ProblemK</code> of the package of the level-0 problem), their solvers, and the abstraction managers
 * between them (the manager between level k and level k+1 is the class <code>ManagerK</code> of the same package).
 * With abstraction levels, the last level is solved first; each solution of a level k &gt; 0 is concretized into level
 * k-1, which is then solved, and whose domains are restored afterwards.
 * <p>
 * Usage: <code>java norvetix.Resolution &lt;problem class&gt; [name=value ...] [-option=value ...]</code>, with
 * the options <code>-config=FILE</code>, <code>-&lt;path&gt;@&lt;attribute&gt;=&lt;value&gt;</code>,
 * <code>-instances=N</code>, <code>-levels=N</code> and <code>-xml=FILE</code> (the concrete problem of each instance
 * is written in XML instead of being solved).
 */
public class Resolution {

	private final Problem[] problems;

	private final Solver[] solvers;

	/** managers[k] relates the problems of levels k and k+1. */
	private final AbstractionManager[] managers;

	/** The number of solutions wanted, 0 for all. */
	private final int nbSolutionsWanted;

	/** The file in which the concrete problem is written in XML instead of being solved, or null. */
	private String xmlFileName;

	private Resolution(int nbAbstractionLevels) {
		problems = new Problem[nbAbstractionLevels + 1];
		solvers = new Solver[nbAbstractionLevels + 1];
		managers = new AbstractionManager[nbAbstractionLevels];
		nbSolutionsWanted = ConfigurationManager.getInt(0, "search/solver", "nbSolutions");
	}

	public Problem getProblem(int level) {
		return problems[level];
	}

	public Solver getSolver(int level) {
		return solvers[level];
	}

	/**
	 * Returns the number of solutions wanted, 0 for all.
	 */
	public int getNbSolutionsWanted() {
		return nbSolutionsWanted;
	}

	public int getNbAbstractionLevels() {
		return problems.length - 1;
	}

	/**
	 * Returns true once the wanted number of solutions of the concrete problem is reached; an optimisation (or a
	 * Max-CSP search) runs until the best solution is proved.
	 */
	public boolean isFinished() {
		return nbSolutionsWanted != 0 && !problems[0].getOptimization().isNotNo() && solvers[0] != null && !solvers[0].isMaxCSP() && solvers[0].getNbSolutions() >= nbSolutionsWanted;
	}

	/**
	 * Prints the solution found by the solver of the concrete problem. A solution of an abstract problem is
	 * concretized into the problem of the level below, which is solved; then the removals made at the root of that
	 * problem (all of them, its solver being back at depth 0 unless the resolution is finished) are undone.
	 */
	public void dealWithNewSolution(Solver solver) {
		int level = solver.getLevelInResolution();
		if (level > 0) {
			if (managers[level - 1].concretize())
				solvers[level - 1].solve();
			for (Variable variable : problems[level - 1].getVariables())
				variable.getDomain().getElements().restoreElementsAtLevelGreaterThanOrEqualTo(0);
			for (Constraint constraint : problems[level - 1].getConstraintsTriggeredUponBacktracking())
				constraint.triggerUponBacktracking();
			return;
		}
		StringBuilder sb = new StringBuilder("solution:");
		for (Variable variable : solver.getVariables())
			sb.append(' ').append(variable.getName()).append('=').append(variable.getDomain().getUniqueValue());
		System.out.println(sb);
	}

	private static Object newInstance(String className, Class<?>[] types, Object... arguments) throws ReflectiveOperationException {
		try {
			return Class.forName(className).getConstructor(types).newInstance(arguments);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw e;
		}
	}

	private static String format(double cost) {
		return cost == Math.rint(cost) ? Long.toString((long) cost) : Double.toString(cost);
	}

	/**
	 * Builds and solves instance numInstance of the problem.
	 */
	private void solve(String problemClassName, int numInstance) throws ReflectiveOperationException {
		String prefix = problemClassName.substring(0, problemClassName.length() - 1);
		for (int level = 0; level < problems.length; level++) {
			problems[level] = (Problem) newInstance(level == 0 ? problemClassName : prefix + level, new Class<?>[0]);
			problems[level].build(this, level, numInstance);
		}
		for (int level = 0; level < managers.length; level++) {
			managers[level] = (AbstractionManager) newInstance(problemClassName.substring(0, problemClassName.lastIndexOf('.') + 1) + "Manager" + level, new Class<?>[0]);
			managers[level].build(this, level);
		}
		Problem problem = problems[0];
		System.out.println("problem: " + problem.getName());
		System.out.println("instance: " + problem.getInstanceName());
		System.out.println("variables: " + problem.getNbVariables() + " constraints: " + problem.getConstraints().length);
		if (xmlFileName != null) {
			// with several instances, the number of the instance goes before the extension of the file name
			OutputManager.save(problem, ArgumentsManager.getNbInstances() == 1 ? xmlFileName : xmlFileName.replaceFirst("(\\.[^./]*)?$", "-" + numInstance + "$1"));
			return;
		}
		for (int level = 0; level < problems.length; level++)
			solvers[level] = (Solver) newInstance(ConfigurationManager.getString(level, "search/solver", "class"), new Class<?>[] { Resolution.class, Problem.class }, this, problems[level]);
		Solver solver = solvers[0];
		solvers[solvers.length - 1].solve();
		Optimization optimization = problem.getOptimization();
		if (!optimization.isNotNo() && !solver.isMaxCSP())
			System.out.println(solver.getNbSolutions() > 0 ? "SATISFIABLE" : "UNSATISFIABLE");
		else if (solver.getNbSolutions() == 0)
			System.out.println("NO SOLUTION");
		else
			System.out.println((solvers[solvers.length - 1].isComplete() ? "OPTIMUM " : "BEST ") + format(solver.getBestCost()));
		System.out.println(solver.getStatistics());
	}

	/**
	 * Runs the program with the given arguments, and returns its exit code: 0, 2 when a parameter gets no
	 * acceptable value, 1 on another error.
	 */
	public static int run(String[] args) {
		try {
			List<String> others = ArgumentsManager.load(args, System.in);
			String problemClassName = null, configuration = null, xmlFileName = null;
			int nbAbstractionLevels = 0;
			for (String arg : others) {
				int i = arg.indexOf('=');
				if (!arg.startsWith("-")) {
					if (problemClassName != null)
						throw new IllegalArgumentException("unexpected argument " + arg);
					problemClassName = arg;
				} else if (i < 0)
					throw new IllegalArgumentException("option " + arg + " has no value");
				else if (arg.startsWith("-config="))
					configuration = arg.substring(i + 1);
			}
			if (problemClassName == null)
				throw new IllegalArgumentException("usage: java norvetix.Resolution <problem class> [name=value ...] [-option=value ...]");
			ConfigurationManager.load(configuration);
			for (String arg : others) {
				if (!arg.startsWith("-") || arg.startsWith("-config="))
					continue;
				int i = arg.indexOf('=');
				String name = arg.substring(1, i), value = arg.substring(i + 1);
				if (name.equals("instances"))
					ArgumentsManager.setNbInstances(Integer.parseInt(value));
				else if (name.equals("levels"))
					nbAbstractionLevels = Integer.parseInt(value);
				else if (name.equals("xml"))
					xmlFileName = value;
				else if (name.contains("@"))
					ConfigurationManager.override(name.substring(0, name.indexOf('@')), name.substring(name.indexOf('@') + 1), value);
				else
					throw new IllegalArgumentException("unknown option " + arg);
			}
			for (int k = 0; k < ArgumentsManager.getNbInstances(); k++) {
				// the instance is written as the problem class builds it without abstraction levels
				Resolution resolution = new Resolution(xmlFileName == null ? nbAbstractionLevels : 0);
				resolution.xmlFileName = xmlFileName;
				resolution.solve(problemClassName, k);
			}
			return 0;
		} catch (ArgumentsManager.ParameterException e) {
			System.err.println(e.getMessage());
			return 2;
		} catch (RuntimeException | ReflectiveOperationException e) {
			System.err.println("error: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
			return 1;
		}
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}
}
