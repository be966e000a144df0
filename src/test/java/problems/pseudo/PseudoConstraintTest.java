package problems.pseudo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import norvetix.Run;
import norvetix.problem.Problem;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import org.junit.Test;

/**
 * A problem posting a pseudo-Boolean constraint over pseudo variables: the solutions found are exactly those of
 * an enumeration of all the tuples.
 */
public class PseudoConstraintTest {

	/** The coefficients, in increasing order as the bound scans expect. */
	private static final int[] COEFFICIENTS = { -3, -1, 2, 2, 5 };

	/**
	 * Posts the sum of COEFFICIENTS[i] times x_i >= limit over 0/1 pseudo variables; its bounds are computed once
	 * the constraint is built, before its first filtering.
	 */
	public static class Sample extends Problem {

		class Parameters implements IParameters {
			int limit = ArgumentsManager.getIntParameter("limit", "Limit : ", -10, 10);
		}

		@Override
		public String getName() {
			return "Pseudo";
		}

		@Override
		protected void setParametersOfInstance(int numInstance) {
			parameters = new Parameters();
		}

		@Override
		protected void addVariables() {
			for (int i = 0; i < COEFFICIENTS.length; i++)
				addVariable(new PseudoVariable(this, new int[] { 0, 1 }));
		}

		@Override
		protected void addConstraints() {
			PseudoConstraint constraint = new PseudoConstraint(this, variables, COEFFICIENTS, ((Parameters) parameters).limit, true);
			constraint.recomputeBounds();
			addConstraint(constraint);
		}
	}

	private static void check(int limit, int nbExpected, int nbRootRemovals) {
		TreeSet<String> expected = new TreeSet<String>();
		for (int tuple = 0; tuple < 1 << COEFFICIENTS.length; tuple++) {
			int[] x = new int[COEFFICIENTS.length];
			int sum = 0;
			for (int i = 0; i < x.length; i++) {
				x[i] = (tuple >> i) & 1;
				sum += COEFFICIENTS[i] * x[i];
			}
			if (sum >= limit)
				expected.add(Arrays.toString(x));
		}
		Run run = Run.of(Sample.class.getName(), "limit=" + limit, "-search/solver@nbSolutions=0");
		List<String> found = new ArrayList<String>();
		for (Map<String, Integer> solution : run.solutions())
			found.add(Arrays.toString(Run.values(solution)));
		assertEquals(run.toString(), found.size(), new TreeSet<String>(found).size());
		assertEquals(expected, new TreeSet<String>(found));
		assertEquals(nbExpected, found.size());
		assertEquals(nbExpected == 0 ? "UNSATISFIABLE" : "SATISFIABLE", run.result());
		assertEquals(nbRootRemovals, Integer.parseInt(run.out.replaceAll("(?s).* removals=(\\d+).*", "$1").trim()));
	}

	@Test
	public void everyTupleReachingTheLimitIsFoundAndNoOther() {
		// nothing forced at the root
		check(4, 13, 0);
		// the root forces x4 = 1 (without it the sum stays below 7) and x0 = 0 (with it the sum stays below 7)
		check(7, 4, 2);
		// the greatest sum, 9, is below the limit
		check(10, 0, 0);
		// every tuple reaches the smallest sum, -4
		check(-4, 32, 0);
	}
}
