package norvetix;

import norvetix.problem.Optimization;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.tools.norvetixParameters.ArgumentsManager;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * The start of the program, and the resolution of one instance: the problems of its abstraction levels (level k is
 * the class <code>ProblemK</code> of the package of the level-0 problem) and their solvers.
 * <p>
 * Usage: <code>java norvetix.Resolution &lt;problem class&gt; [name=value ...] [-option=value ...]</code>, with
 * the options <code>-config=FILE</code>, <code>-&lt;path&gt;@&lt;attribute&gt;=&lt;value&gt;</code>,
 * <code>-instances=N</code> and <code>-levels=N</code>.
 */
public class Resolution {

	private final Problem[] problems;

	private final Solver[] solvers;

	/** The number of solutions wanted, 0 for all. */
	private final int nbSolutionsWanted;

	private Resolution(int nbAbstractionLevels) {
		problems = new Problem[nbAbstractionLevels + 1];
		solvers = new Solver[nbAbstractionLevels + 1];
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
	 * Returns true once the wanted number of solutions of the concrete problem is reached; an optimisation runs
	 * until the best solution is proved.
	 */
	public boolean isFinished() {
		return nbSolutionsWanted != 0 && !problems[0].getOptimization().isNotNo() && solvers[0] != null && solvers[0].getNbSolutions() >= nbSolutionsWanted;
	}

	/**
	 * Prints the solution found by the solver of the concrete problem.
	 */
	public void dealWithNewSolution(Solver solver) {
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
		Problem problem = problems[0];
		System.out.println("problem: " + problem.getName());
		System.out.println("instance: " + problem.getInstanceName());
		System.out.println("variables: " + problem.getNbVariables() + " constraints: " + problem.getConstraints().length);
		for (int level = 0; level < problems.length; level++)
			solvers[level] = (Solver) newInstance(ConfigurationManager.getString(level, "search/solver", "class"), new Class<?>[] { Resolution.class, Problem.class }, this, problems[level]);
		Solver solver = solvers[0];
		solver.solve();
		Optimization optimization = problem.getOptimization();
		if (!optimization.isNotNo())
			System.out.println(solver.getNbSolutions() > 0 ? "SATISFIABLE" : "UNSATISFIABLE");
		else if (solver.getNbSolutions() == 0)
			System.out.println("NO SOLUTION");
		else
			System.out.println((solver.isComplete() ? "OPTIMUM " : "BEST ") + format(solver.getBestCost()));
		System.out.println(solver.getStatistics());
	}

	/**
	 * Runs the program with the given arguments, and returns its exit code: 0, 2 when a parameter gets no
	 * acceptable value, 1 on another error.
	 */
	public static int run(String[] args) {
		try {
			List<String> others = ArgumentsManager.load(args, System.in);
			String problemClassName = null, configuration = null;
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
				else if (name.contains("@"))
					ConfigurationManager.override(name.substring(0, name.indexOf('@')), name.substring(name.indexOf('@') + 1), value);
				else
					throw new IllegalArgumentException("unknown option " + arg);
			}
			for (int k = 0; k < ArgumentsManager.getNbInstances(); k++)
				new Resolution(nbAbstractionLevels).solve(problemClassName, k);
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
