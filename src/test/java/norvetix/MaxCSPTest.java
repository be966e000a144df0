package norvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import norvetix.constraints.binary.DifferentFrom;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import org.junit.Test;

/**
 * The Max-CSP techniques on over-constrained networks: the printed optimum is the smallest number of violated
 * constraints over all the assignments, enumerated here.
 */
public class MaxCSPTest {

	private static final String TECHNIQUE = "-search/propagationTechnique@class=norvetix.propagation.forward.maxCSP.";

	private static final String DECOMPOSER_SOLVER = "-search/solver@class=norvetix.solvers.systematic.DecomposerSolver";

	/**
	 * Four variables with the values 0, 1 and 2, pairwise different: every assignment violates a constraint.
	 */
	public static class Clique extends Problem {

		@Override
		public String getName() {
			return "Clique";
		}

		@Override
		protected void setParametersOfInstance(int numInstance) {
		}

		@Override
		protected void addVariables() {
			for (int i = 0; i < 4; i++)
				addVariable(new Variable(this, 0, 2));
		}

		@Override
		protected void addConstraints() {
			for (int i = 0; i < 4; i++)
				for (int j = i + 1; j < 4; j++)
					addConstraint(new DifferentFrom(this, new Variable[] { variables[i], variables[j] }));
		}
	}

	/**
	 * Four variables with the values 0 and 1, each equal to 0 (unary constraints), and V0 different from the others.
	 */
	public static class Unary extends Clique {

		@Override
		public String getName() {
			return "Unary";
		}

		@Override
		protected void addVariables() {
			for (int i = 0; i < 4; i++)
				addVariable(new Variable(this, 0, 1));
		}

		@Override
		protected void addConstraints() {
			for (int i = 0; i < 4; i++)
				addConstraint(new IntensionConstraint(this, new Variable[] { variables[i] }, "eq(" + variables[i] + ",0)"));
			for (int i = 1; i < 4; i++)
				addConstraint(new DifferentFrom(this, new Variable[] { variables[0], variables[i] }));
		}
	}

	private static final ToIntFunction<int[]> CLIQUE_COST = v -> {
		int cost = 0;
		for (int i = 0; i < 4; i++)
			for (int j = i + 1; j < 4; j++)
				cost += v[i] == v[j] ? 1 : 0;
		return cost;
	};

	/** The violated binary constraints of Unary. */
	private static final ToIntFunction<int[]> UNARY_BINARY_COST = v -> (v[0] == v[1] ? 1 : 0) + (v[0] == v[2] ? 1 : 0) + (v[0] == v[3] ? 1 : 0);

	private static final ToIntFunction<int[]> UNARY_COST = v -> UNARY_BINARY_COST.applyAsInt(v) + v[0] + v[1] + v[2] + v[3];

	/**
	 * Returns the smallest cost over the assignments of four variables with the values 0 to d-1.
	 */
	private static int enumerateMinimum(int d, ToIntFunction<int[]> cost) {
		int min = Integer.MAX_VALUE;
		for (int code = 0; code < d * d * d * d; code++) {
			int[] v = { code % d, code / d % d, code / d / d % d, code / d / d / d };
			min = Math.min(min, cost.applyAsInt(v));
		}
		return min;
	}

	/**
	 * Checks that the run prints the optimum, and complete assignments (each announced by its cost) that cost less
	 * and less, the last one at the optimum.
	 */
	private static void assertOptimum(Run run, ToIntFunction<int[]> cost, int optimum) {
		assertEquals(run.toString(), 0, run.exitCode);
		assertEquals(run.toString(), "OPTIMUM " + optimum, run.result());
		List<Map<String, Integer>> solutions = run.solutions();
		List<String> announced = run.lines("cost =");
		assertEquals(run.toString(), solutions.size(), announced.size());
		int previous = Integer.MAX_VALUE;
		for (int k = 0; k < solutions.size(); k++) {
			int c = cost.applyAsInt(Run.values(solutions.get(k)));
			assertTrue(run.toString(), c < previous);
			assertEquals(run.toString(), Integer.toString(c), announced.get(k));
			previous = c;
		}
		assertEquals(run.toString(), optimum, previous);
	}

	@Test
	public void eachTechniqueFindsTheOptimumOfAnOverConstrainedNetwork() {
		int optimum = enumerateMinimum(3, CLIQUE_COST);
		assertEquals(1, optimum);
		String clique = MaxCSPTest.Clique.class.getName();
		assertOptimum(Run.of(clique, TECHNIQUE + "MaxCSPOnePass"), CLIQUE_COST, optimum);
		assertOptimum(Run.of(clique, TECHNIQUE + "MRDAC"), CLIQUE_COST, optimum);
		assertOptimum(Run.of(clique, TECHNIQUE + "MRDAC2", DECOMPOSER_SOLVER), CLIQUE_COST, optimum);
	}

	@Test
	public void maxCSPOnePassRefusesUnaryConstraints() {
		Run run = Run.of(MaxCSPTest.Unary.class.getName(), TECHNIQUE + "MaxCSPOnePass");
		assertEquals(run.toString(), 1, run.exitCode);
		assertEquals(run.toString(), "error: IncompatiblePropertiesException", run.err.trim());
		assertNull(run.toString(), run.result());
	}

	/**
	 * MRDAC counts the violated unary constraints like the others; with MRDAC2, the constraints within a part of the
	 * DecomposerSolver (by default one variable, so the unary constraints) must be satisfied, and a part holding the
	 * whole clique leaves no acceptable assignment.
	 */
	@Test
	public void constraintsWithinAPartMustBeSatisfied() {
		String unary = MaxCSPTest.Unary.class.getName();
		assertOptimum(Run.of(unary, TECHNIQUE + "MRDAC"), UNARY_COST, enumerateMinimum(2, UNARY_COST));
		int hardOptimum = enumerateMinimum(2, v -> v[0] + v[1] + v[2] + v[3] > 0 ? Integer.MAX_VALUE : UNARY_BINARY_COST.applyAsInt(v));
		assertTrue(hardOptimum > enumerateMinimum(2, UNARY_COST));
		assertOptimum(Run.of(unary, TECHNIQUE + "MRDAC2", DECOMPOSER_SOLVER), UNARY_COST, hardOptimum);
		Run run = Run.of(MaxCSPTest.Clique.class.getName(), TECHNIQUE + "MRDAC2", DECOMPOSER_SOLVER, "-search/solver@partSize=4");
		assertEquals(run.toString(), "NO SOLUTION", run.result());
	}
}
