package norvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import norvetix.constraints.Constraint;
import norvetix.constraints.binary.DifferentFrom;
import norvetix.constraints.global.GlobalConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import org.junit.Test;

/**
 * Singleton arc consistency, run through norvetix.Resolution as a user runs it.
 */
public class SingletonArcConsistencyTest {

	/**
	 * V0 in {0..max}, V1 and V2 in {0,1}, pairwise different: arc consistent, but no value of V0 below 2 is
	 * singleton arc consistent (with max = 1 the problem has no solution).
	 */
	public static class Triangle extends Problem {

		class Parameters implements IParameters {
			int max = ArgumentsManager.getIntParameter("max", "Maximum value of V0 : ", 1, 10);
		}

		@Override
		public String getName() {
			return "Triangle";
		}

		@Override
		protected void setParametersOfInstance(int numInstance) {
			parameters = new Parameters();
		}

		@Override
		protected void addVariables() {
			addVariable(new Variable(this, 0, ((Parameters) parameters).max));
			addVariable(new Variable(this, 0, 1));
			addVariable(new Variable(this, 0, 1));
		}

		@Override
		protected void addConstraints() {
			for (int i = 0; i < 3; i++)
				for (int j = i + 1; j < 3; j++)
					addConstraint(new DifferentFrom(this, new Variable[] { variables[i], variables[j] }));
		}
	}

	/**
	 * V0, V1 and V2 in {0,1} with an odd sum, posted as a global constraint that filters nothing.
	 */
	public static class OddSum extends Problem {

		static class Odd extends Constraint implements GlobalConstraint {
			Odd(Problem problem, Variable[] scope) {
				super(problem, scope);
			}

			@Override
			public boolean checkRealValues(int[] realValues) {
				return (realValues[0] + realValues[1] + realValues[2]) % 2 == 1;
			}
		}

		@Override
		public String getName() {
			return "OddSum";
		}

		@Override
		protected void setParametersOfInstance(int numInstance) {
		}

		@Override
		protected void addVariables() {
			for (int i = 0; i < 3; i++)
				addVariable(new Variable(this, 0, 1));
		}

		@Override
		protected void addConstraints() {
			addConstraint(new Odd(this, variables));
		}
	}

	private static final String SAC3 = "norvetix.propagation.forward.sac.SingletonArcConsistency3";

	private static final String SAC3_SINGLE = "norvetix.propagation.forward.sac.SingletonArcConsistency3Single";

	private static final String TRIANGLE = Triangle.class.getName();

	private static final String[] MAGIC_SQUARE = { "problems.magicSquare.Problem0", "order=3", "global=no" };

	private static String[] with(String[] args, String... more) {
		List<String> all = new ArrayList<String>(List.of(args));
		Collections.addAll(all, more);
		return all.toArray(new String[0]);
	}

	private static List<String> sortedSolutions(Run run) {
		List<String> solutions = run.lines("solution:");
		Collections.sort(solutions);
		return solutions;
	}

	/**
	 * Returns the solutions of Triangle with max = 4: V0 from 2 to 4, and V1 and V2 the values 0 and 1 in either
	 * order.
	 */
	private static List<String> triangleSolutions() {
		List<String> solutions = new ArrayList<String>();
		for (int v0 = 2; v0 <= 4; v0++)
			for (int v1 = 0; v1 <= 1; v1++)
				solutions.add("V0=" + v0 + " V1=" + v1 + " V2=" + (1 - v1));
		return solutions;
	}

	/**
	 * Checks that the run found every solution of the test instance: V0 = 3, V3 from 11 to 15, V2 = 1 with V1 in
	 * {0,1,2,4,5,6} or V2 = 5 with V1 in {4,5,6}, and V4 in 0..6 but V1: 5 * 9 * 6 = 270.
	 */
	private static void assertEveryTestSolution(Run run) {
		FoundationTest.assertTestInstance(run);
		assertEquals(run.toString(), 270, new HashSet<String>(run.lines("solution:")).size());
	}

	/** Returns the number of removed values printed after the last pass. */
	private static int lastPrintedRemovals(Run run) {
		String[] passes = run.out.split("after pass, nbValuesRemoved = ");
		assertTrue(run.toString(), passes.length > 1);
		return Integer.parseInt(passes[passes.length - 1].split("\\s")[0]);
	}

	@Test
	public void preprocessingProvesUnsatisfiableAtTheRoot() {
		assertTrue(Run.of(TRIANGLE, "max=1").out.contains("failures=2"));
		for (String[] technique : new String[][] { { SAC3, "0" }, { SAC3, "1" }, { SAC3_SINGLE, "0" } }) {
			Run run = Run.of(TRIANGLE, "max=1", "-preprocessing/propagationTechnique@class=" + technique[0],
					"-preprocessing/propagationTechnique@variant=" + technique[1]);
			assertEquals(run.toString(), "UNSATISFIABLE", run.result());
			assertTrue(run.toString(), run.out.contains("failures=0"));
		}
	}

	@Test
	public void preprocessingPrintsTheValuesRemovedAndKeepsTheSolutions() {
		for (String variant : new String[] { "0", "1" }) {
			String[] options = { "-preprocessing/propagationTechnique@class=" + SAC3, "-preprocessing/propagationTechnique@variant=" + variant,
					"-search/solver@nbSolutions=0" };
			// V0=0 and V0=1 leave no value to V1 or V2
			Run run = Run.of(with(new String[] { TRIANGLE, "max=4" }, options));
			assertEquals(run.toString(), 2, lastPrintedRemovals(run));
			assertEquals(triangleSolutions(), sortedSolutions(run));
			// arc consistency removes nothing; singleton tests remove 1 and 9 from the corners, and all but 4, 5 and 6
			// from the centre
			run = Run.of(with(MAGIC_SQUARE, options));
			assertEquals(run.toString(), 14, lastPrintedRemovals(run));
			OptimalSupportsTest.assertEveryMagicSquare(run);
			// arc consistency removes all but 3 from V0, 3 from V1, 10 from V2 and 1 to 5 from V3; singleton tests no more
			run = Run.of(with(new String[] { "problems.test.Problem0" }, options));
			assertEquals(run.toString(), 13, lastPrintedRemovals(run));
			assertEveryTestSolution(run);
		}
		OptimalSupportsTest.assertEveryMagicSquare(Run.of(with(MAGIC_SQUARE, "-preprocessing/propagationTechnique@class=" + SAC3_SINGLE, "-search/solver@nbSolutions=0")));
		assertEveryTestSolution(Run.of("problems.test.Problem0", "-preprocessing/propagationTechnique@class=" + SAC3_SINGLE, "-search/solver@nbSolutions=0"));
	}

	@Test
	public void solutionsFoundBySingletonTestsSatisfyEveryConstraint() {
		for (String technique : new String[] { SAC3, SAC3_SINGLE }) {
			Run run = Run.of(OddSum.class.getName(), "-preprocessing/propagationTechnique@class=" + technique);
			int[] v = Run.values(run.solutions().get(0));
			assertEquals(run.toString(), 1, (v[0] + v[1] + v[2]) % 2);
		}
	}

	@Test
	public void searchTechniqueGivesTheSolutions() {
		for (String technique : new String[] { SAC3, SAC3_SINGLE })
			OptimalSupportsTest.assertEveryMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=yes",
					"-search/propagationTechnique@class=" + technique, "-search/solver@nbSolutions=0"));
		// under bound consistency, the new bounds of a reduced variable are revised too
		OptimalSupportsTest.assertEveryMagicSquare(Run.of(with(MAGIC_SQUARE, "-search/propagationTechnique@class=" + SAC3,
				"-search/propagationTechnique@boundConsistency=true", "-search/solver@nbSolutions=0")));
	}

	@Test
	public void solutionsFoundBySingletonTestsImproveTheBestCost() {
		for (String phase : new String[] { "preprocessing", "search" })
			FoundationTest.assertShortestTour(Run.of(with(FoundationTest.TRAVELLING_SALESMAN, "-" + phase + "/propagationTechnique@class=" + SAC3)));
	}
}
