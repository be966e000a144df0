/*
 * Runs the program through Run on the magic square of order 3, the test instance and the Triangle
 * problem, with the support managers named in EXP and MAX_RPC set through preprocessing or search
 * options, and checks only what it prints. assertEveryMagicSquare parses the printed solutions,
 * checks every line sum and that all nine values differ, and counts distinct squares;
 * SingletonArcConsistencyTest reuses it. assignments reads a counter from the statistics line, so
 * a test can tell a proof at the root from one that needed search.
 */
package norvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The optimal supports (SupportManagerExp, SupportManagerMaxRPC), run through norvetix.Resolution with assertions on,
 * so that the supports are controlled after each backtrack.
 */
public class OptimalSupportsTest {

	/**
	 * Prefixed with "-preprocessing/" or "-search/" and followed by property=value, this sets one
	 * property of that phase's support manager, for example "-search/" + SUPPORT_MANAGER +
	 * "variant=0".
	 */
	private static final String SUPPORT_MANAGER = "propagationTechnique/supportManager@";

	private static final String EXP = "class=norvetix.propagation.supportManagers.SupportManagerExp";

	/** Three pairwise different variables with domains {0,1}: arc consistent, but no value has a path support. */
	private static final String TRIANGLE = SingletonArcConsistencyTest.Triangle.class.getName();

	private static final String MAX_RPC = "class=norvetix.propagation.supportManagers.SupportManagerMaxRPC";

	/**
	 * Asserts that the run found the 8 magic squares of order 3: a support lost in a backtrack would lose some.
	 */
	static void assertEveryMagicSquare(Run run) {
		// Squares are kept as their printed arrays in a set, so a square printed twice counts once
		// and the final count of 8 needs eight different squares.
		Set<String> squares = new HashSet<String>();
		for (Map<String, Integer> solution : run.solutions()) {
			int[] v = Run.values(solution);
			// Indices into the row-major grid V0..V8: three rows, three columns, then the two
			// diagonals. With values 1 to 9 the sum is 45, so each row must hold a third of it:
			// 15.
			int[][] lines = { { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 0, 3, 6 }, { 1, 4, 7 }, { 2, 5, 8 }, { 0, 4, 8 }, { 2, 4, 6 } };
			for (int[] line : lines)
				assertEquals(run.toString(), 15, v[line[0]] + v[line[1]] + v[line[2]]);
			assertEquals(9, Arrays.stream(v).distinct().count());
			squares.add(Arrays.toString(v));
		}
		assertEquals(run.toString(), 8, squares.size());
	}

	private static long assignments(Run run) {
		// get(0) throws if no statistics line was printed. The greedy pattern keeps only the
		// digits after "assignments=", so "... assignments=12 ..." gives 12; without that field
		// the line is left unchanged and parseLong fails.
		String statistics = run.lines("statistics:").get(0);
		return Long.parseLong(statistics.replaceAll(".*assignments=(\\d+).*", "$1"));
	}

	@Test
	public void supportManagerExpSolvesWithBothVariants() {
		for (String variant : new String[] { "variant=0", "variant=1" }) {
			// Each variant is run on the test instance and on the magic square asking for all
			// solutions, so a support that was not restored after a backtrack would show as a
			// missing square.
			FoundationTest.assertTestInstance(Run.of("problems.test.Problem0", "-search/" + SUPPORT_MANAGER + EXP, "-search/" + SUPPORT_MANAGER + variant));
			assertEveryMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=no", "-search/solver@nbSolutions=0",
					"-search/" + SUPPORT_MANAGER + EXP, "-search/" + SUPPORT_MANAGER + variant));
		}
	}

	@Test
	public void maxRPCProvesAtTheRootWhatArcConsistencyLeavesToTheSearch() {
		// With MaxRPC and path extension in both phases, Triangle with max = 1 must be refuted
		// before search, so zero assignments are counted.
		Run run = Run.of(TRIANGLE, "max=1", "-preprocessing/" + SUPPORT_MANAGER + MAX_RPC,
				"-preprocessing/propagationTechnique@pathExtension=true", "-search/" + SUPPORT_MANAGER + MAX_RPC,
				"-search/propagationTechnique@pathExtension=true");
		assertEquals(run.toString(), "UNSATISFIABLE", run.result());
		assertEquals(run.toString(), 0, assignments(run));
		// The control run with default settings reaches the same verdict but only through search,
		// which is why the zero above shows the pruning at the root.
		run = Run.of(TRIANGLE, "max=1");
		assertEquals(run.toString(), "UNSATISFIABLE", run.result());
		assertTrue(run.toString(), assignments(run) > 0);
	}

	@Test
	public void stackedSupportsOnCandidateAttentiveConstraintsAreRestored() {
		for (String pathExtension : new String[] { "false", "true" })
			assertEveryMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=no", "-search/solver@nbSolutions=0",
					"-search/" + SUPPORT_MANAGER + MAX_RPC, "-search/" + SUPPORT_MANAGER + "stackSupports=true",
					"-search/" + SUPPORT_MANAGER + "candidateAttentive=true", "-search/propagationTechnique@pathExtension=" + pathExtension));
	}

	@Test
	public void stackedSupportsAreRefusedWithSupportManagerExpAndWithBacktrackingMode12() {
		// Each row holds the options that must clash with stackSupports=true. args appends the
		// instance and that option, so the second row gives four arguments.
		String[][] runs = { { "-search/" + SUPPORT_MANAGER + EXP }, { "-search/" + SUPPORT_MANAGER + MAX_RPC, "-search/solver@backtrackingMode=12" } };
		for (String[] options : runs) {
			String[] args = Arrays.copyOf(options, options.length + 2);
			args[options.length] = "problems.test.Problem0";
			args[options.length + 1] = "-search/" + SUPPORT_MANAGER + "stackSupports=true";
			Run run = Run.of(args);
			// Exit code 1 and exactly one trimmed error line naming the exception.
			assertEquals(run.toString(), 1, run.exitCode);
			assertEquals(run.toString(), "error: IncompatiblePropertiesException", run.err.trim());
		}
	}
}
