/*
 * Checks the solutions printed by runs of one seeded structured random instance against a
 * brute-force enumeration of the same instance rebuilt in this process. Runs go through Run, or
 * through runAlone in a separate virtual machine for RevisionManager6. The Problem returned by
 * lastInstance then supplies the constraints that satisfies and count check. lastInstance depends
 * on the parameters left loaded by the previous Run, so every rebuild must follow a run with the
 * same instance parameters.
 */
package norvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import org.junit.Test;

/**
 * The jobs of the structured random problem (extension constraints, their structures, revision managers 2 and 6),
 * checked against an enumeration of all the assignments, and the rules they rest on.
 */
public class ExtensionConstraintsTest {

	private static final String STRUCTURE = "-problem/extensionStructure@class=norvetix.constraints.extension.structures.";

	private static final String RM = "norvetix.propagation.revisionManagers.";

	private static String[] instance(int arity, String... options) {
		// Because seed=1 and the other parameters are fixed, each call describes the same network,
		// so runs with different options can all be compared with one enumeration; the options are
		// appended after these parameters.
		List<String> args = new ArrayList<String>(Arrays.asList("problems.structuredRandomProblem.Problem0", "nbVariables=10", "domainSize=4",
				"arity=" + arity, "nbConstraints=15", "tightnessMode=1", "tightness=0.3", "seed=1", "length=2"));
		args.addAll(Arrays.asList(options));
		return args.toArray(new String[0]);
	}

	/**
	 * Builds again the instance of the last run (its parameters and configuration are still loaded).
	 */
	private static Problem lastInstance() {
		// Relies on the parameters loaded by the last Run, so it must be called after a run of the
		// same instance.
		Problem problem = new problems.structuredRandomProblem.Problem0();
		problem.build(null, 0, 0);
		return problem;
	}

	private static boolean satisfies(Problem problem, int[] values) {
		for (Constraint c : problem.getConstraints()) {
			int[] t = new int[c.getArity()];
			for (int i = 0; i < t.length; i++)
				t[i] = values[c.getInvolvedVariable(i).getId()];
			if (!c.checkRealValues(t))
				return false;
		}
		return true;
	}

	/**
	 * Counts the solutions by enumerating every assignment, checking a constraint once its last variable is set.
	 */
	private static int count(Problem problem, int[] values, int id) {
		if (id == values.length)
			return 1;
		int nb = 0;
		Variable x = problem.getVariable(id);
		// Domain indices are turned into values with toValue, so values holds real values, as
		// checkRealValues expects.
		for (int i = 0; i < x.getDomain().getMaximumSize(); i++) {
			values[id] = x.getDomain().toValue(i);
			boolean consistent = true;
			for (Constraint c : x.getInvolvingConstraints()) {
				int[] t = new int[c.getArity()];
				boolean complete = true;
				for (int j = 0; j < t.length; j++) {
					// Variables are assigned in id order, so a constraint is complete only at the
					// variable of largest id in its scope and is checked once, there; for a scope
					// of ids 2 and 5 it is skipped at 2 and checked at 5.
					complete = complete && c.getInvolvedVariable(j).getId() <= id;
					t[j] = values[c.getInvolvedVariable(j).getId()];
				}
				consistent = consistent && (!complete || c.checkRealValues(t));
			}
			if (consistent)
				nb += count(problem, values, id + 1);
		}
		return nb;
	}

	/**
	 * Checks that the output holds every solution of the enumeration of the given instance, once each.
	 */
	private static void assertAllSolutions(Problem problem, String out) {
		Set<String> printed = new HashSet<String>();
		for (String line : out.split("\n"))
			if (line.startsWith("solution:")) {
				int[] values = new int[problem.getNbVariables()];
				// substring(9) drops the leading solution: text; each token is one character, the
				// id, '=' and the value, so x3=2 sets values[3] to 2.
				for (String token : line.substring(9).trim().split(" "))
					values[Integer.parseInt(token.substring(1, token.indexOf('=')))] = Integer.parseInt(token.substring(token.indexOf('=') + 1));
				assertTrue(line, satisfies(problem, values));
				// add returns false for a line printed twice, which fails the test.
				assertTrue(line, printed.add(line));
			}
		// Equal counts, with every line valid and distinct, mean the output holds exactly the
		// solutions of the enumeration.
		assertEquals(out, count(problem, new int[problem.getNbVariables()], 0), printed.size());
	}

	private static void assertAllSolutions(Run run) {
		assertAllSolutions(lastInstance(), run.out);
	}

	@Test
	public void everyStructureFindsEverySolution() {
		// Bits runs only at arity 2, since the run below shows it is refused at arity 3.
		for (String structure : new String[] { "Bits", "Conflicts", "TuplesList", "SupportsSTRb", "Supports" })
			for (int arity = 2; arity <= (structure.equals("Bits") ? 2 : 3); arity++)
				assertAllSolutions(Run.of(instance(arity, STRUCTURE + structure, "-search/solver@nbSolutions=0")));
		Run run = Run.of(instance(3, STRUCTURE + "Bits"));
		assertEquals(1, run.exitCode);
		assertTrue(run.err, run.err.startsWith("error: IllegalArgumentException") && run.err.contains("binary constraints only"));
	}

	@Test
	public void revisionManager2FindsEverySolution() {
		for (String variant : new String[] { "0", "1" })
			assertAllSolutions(Run.of(instance(2, "-search/solver@nbSolutions=0", "-search/propagationTechnique/revisionManager@class=" + RM + "RevisionManager2",
					"-search/propagationTechnique/revisionManager@variant=" + variant)));
	}

	/**
	 * Runs the program in a new virtual machine, as RevisionManager6 reads its variant when its class is loaded.
	 */
	private static String runAlone(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-ea", "-cp", System.getProperty("java.class.path"),
				"norvetix.Resolution"));
		command.addAll(Arrays.asList(args));
		File out = File.createTempFile("run", ".txt");
		out.deleteOnExit();
		// Standard error is merged into the file, so the returned text holds both streams; waitFor
		// blocks until the child ends.
		assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start().waitFor());
		return new String(Files.readAllBytes(out.toPath()));
	}

	private static long checks(String out) {
		// (?s) lets the dot cross newlines, and the greedy .* keeps the last checks= value; output
		// without one makes parseLong throw NumberFormatException.
		return Long.parseLong(out.replaceAll("(?s).*checks=(\\d+).*", "$1"));
	}

	@Test
	public void revisionManager6FindsEverySolutionWithOrWithoutResidues() throws Exception {
		Run.of(instance(2)); // loads the parameters of the instance
		Problem problem = lastInstance();
		long[] checks = new long[2];
		for (int k = 0; k < 2; k++) {
			// k selects variant 0, then variant 2, of RevisionManager6, for both preprocessing and
			// search.
			String out = runAlone(instance(2, "-search/solver@nbSolutions=0", STRUCTURE + "Bits", "-preprocessing/propagationTechnique/revisionManager@variant=" + 2 * k,
					"-preprocessing/propagationTechnique/revisionManager@class=" + RM + "RevisionManager6", "-search/propagationTechnique/revisionManager@class=" + RM + "RevisionManager6"));
			assertAllSolutions(problem, out);
			checks[k] = checks(out);
		}
		// Variant 2 must make strictly fewer constraint checks than variant 0.
		assertTrue(checks[1] < checks[0]);
		// Element type 1 combined with RevisionManager6 must end with exit code 1 and a one-line
		// error.
		Run run = Run.of(instance(2, "-problem/elements@type=1", "-search/propagationTechnique/revisionManager@class=" + RM + "RevisionManager6"));
		assertEquals(1, run.exitCode);
		assertEquals("error: IncompatiblePropertiesException", run.err.trim());
	}
}
