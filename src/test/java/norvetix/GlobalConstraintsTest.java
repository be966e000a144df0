/*
 * Posts each global constraint alone in Sample and checks that the run prints exactly the tuples
 * accepted by an enumeration of its domains. check puts a Case under its name in the static CASES
 * map, enumerates the expected tuples, then runs Sample with that name. Sample reads the name as
 * its parameter and takes the domains and the constraint from the same entry, so the entry must be
 * in place before the run. Solutions are compared as sorted sets of strings, after checking that
 * none is printed twice.
 */
package norvetix;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import norvetix.constraints.Constraint;
import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.global.AllDifferentBasic;
import norvetix.constraints.global.AllDifferentEternity;
import norvetix.constraints.global.AllDifferentVeryBasic;
import norvetix.constraints.global.AllMaxOccurrences;
import norvetix.constraints.global.AllNoOverlappingConstraint;
import norvetix.constraints.global.AllNotEqual;
import norvetix.constraints.global.AllOrdered;
import norvetix.constraints.global.AllSumBetween;
import norvetix.constraints.global.AllSumEqualTo;
import norvetix.constraints.global.AllSumLessThan;
import norvetix.constraints.global.BWeightedSumEQCoeff1;
import norvetix.constraints.global.WeightedSumEQ;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import org.junit.Test;

/**
 * Each global constraint posted alone by a small problem: the solutions found by the search are exactly those of
 * an enumeration of all the tuples.
 */
public class GlobalConstraintsTest {

	private static class Case {
		final int[][] domains;
		final BiFunction<Problem, Variable[], Constraint> factory;
		final Predicate<int[]> expected;

		Case(int[][] domains, BiFunction<Problem, Variable[], Constraint> factory, Predicate<int[]> expected) {
			this.domains = domains;
			this.factory = factory;
			this.expected = expected;
		}
	}

	/**
	 * Shared between check and Sample; an entry is read during the run that check starts.
	 */
	private static final Map<String, Case> CASES = new HashMap<String, Case>();

	/**
	 * The problem posting the constraint of the case named by the parameter <code>constraint</code>.
	 */
	public static class Sample extends Problem {

		class Parameters implements IParameters {
			String constraint = ArgumentsManager.getParameter("constraint", "Constraint : ");
		}

		@Override
		public String getName() {
			return "Sample";
		}

		@Override
		protected void setParametersOfInstance(int numInstance) {
			parameters = new Parameters();
		}

		@Override
		protected void addVariables() {
			// One variable per domain in case order, so variable i matches position i of the
			// enumerated tuples.
			for (int[] domain : CASES.get(((Parameters) parameters).constraint).domains)
				addVariable(new Variable(this, domain));
		}

		@Override
		protected void addConstraints() {
			addConstraint(CASES.get(((Parameters) parameters).constraint).factory.apply(this, variables));
		}
	}

	private static int[] range(int min, int max) {
		return java.util.stream.IntStream.rangeClosed(min, max).toArray();
	}

	/**
	 * Every row shares the one array that is passed in.
	 */
	private static int[][] same(int n, int[] domain) {
		int[][] domains = new int[n][];
		Arrays.fill(domains, domain);
		return domains;
	}

	private static boolean distinct(int[] t) {
		return Arrays.stream(t).distinct().count() == t.length;
	}

	/**
	 * tuple is reused across calls; Arrays.toString copies each accepted tuple, and the TreeSet
	 * sorts the results and drops duplicates.
	 */
	private static void enumerate(int[][] domains, int[] tuple, int k, Predicate<int[]> expected, TreeSet<String> solutions) {
		if (k == tuple.length) {
			if (expected.test(tuple))
				solutions.add(Arrays.toString(tuple));
			return;
		}
		for (int value : domains[k]) {
			tuple[k] = value;
			enumerate(domains, tuple, k + 1, expected, solutions);
		}
	}

	private static void check(String name, int[][] domains, BiFunction<Problem, Variable[], Constraint> factory, Predicate<int[]> expected) {
		CASES.put(name, new Case(domains, factory, expected));
		TreeSet<String> all = new TreeSet<String>();
		enumerate(domains, new int[domains.length], 0, expected, all);
		Run run = Run.of(GlobalConstraintsTest.Sample.class.getName(), "constraint=" + name, "-search/solver@nbSolutions=0");
		List<String> found = new ArrayList<String>();
		for (Map<String, Integer> solution : run.solutions())
			found.add(Arrays.toString(Run.values(solution)));
		// A list larger than its set means some solution was printed twice.
		assertEquals(run.toString(), found.size(), new TreeSet<String>(found).size());
		assertEquals(name, all, new TreeSet<String>(found));
		// An empty enumeration requires UNSATISFIABLE.
		assertEquals(all.isEmpty() ? "UNSATISFIABLE" : "SATISFIABLE", run.result());
	}

	@Test
	public void allDifferentFamiliesKeepExactlyTheDistinctTuples() {
		// domains of different types: AllDifferent works on values
		int[][] mixed = { { 0, 1, 2 }, { 1, 2, 5 }, { 0, 2 }, { 5, 1 } };
		check("AllDifferentValues", mixed, AllDifferent::new, GlobalConstraintsTest::distinct);
		check("AllDifferentBasic", mixed, AllDifferentBasic::new, GlobalConstraintsTest::distinct);
		check("AllDifferentVeryBasic", mixed, AllDifferentVeryBasic::new, GlobalConstraintsTest::distinct);
		// Values 0 to 11 count as different only when their quotients by 4 differ: 5 and 6 both
		// give 1 and clash, while 3 and 4 give 0 and 1 and pass.
		check("AllDifferentEternity", same(3, range(0, 11)), AllDifferentEternity::new, t -> distinct(new int[] { t[0] / 4, t[1] / 4, t[2] / 4 }));
	}

	@Test
	public void compatibilityConstraintsKeepExactlyTheCompatibleTuples() {
		check("AllOrdered", same(3, range(0, 3)), AllOrdered::new, t -> t[0] <= t[1] && t[1] <= t[2]);
		int[] lengths = { 2, 1, 2 };
		check("AllNoOverlapping", same(3, range(0, 4)), (p, v) -> new AllNoOverlappingConstraint(p, v, lengths) {
		}, t -> {
			// Each start t and its length form a half-open interval [t, t+length); with t[0]=0 and
			// t[1]=1, 0+2 > 1 and 1+1 > 0, so the two intervals overlap.
			for (int i = 0; i < 3; i++)
				for (int j = i + 1; j < 3; j++)
					if (t[i] + lengths[i] > t[j] && t[j] + lengths[j] > t[i])
						return false;
			return true;
		});
		// The expected rule lets each value from 0 to 2 appear at most twice among the four
		// variables, so (1,1,1,0) is rejected.
		check("AllMaxOccurrences", same(4, range(0, 2)), (p, v) -> new AllMaxOccurrences(p, v, 2, 3), t -> {
			for (int value = 0; value < 3; value++) {
				// A final copy of value for use in the lambda.
				final int w = value;
				if (Arrays.stream(t).filter(x -> x == w).count() > 2)
					return false;
			}
			return true;
		});
		// Only the three tuples with all values equal are excluded, 3 of the 27.
		check("AllNotEqual", same(3, range(0, 2)), AllNotEqual::new, t -> !(t[0] == t[1] && t[1] == t[2]));
	}

	@Test
	public void sumConstraintsKeepExactlyTheTuplesOfTheRightSum() {
		// Sums from 3 to 5 inclusive.
		check("AllSumBetween", same(3, range(0, 3)), (p, v) -> new AllSumBetween(p, v, 3, 5), t -> Arrays.stream(t).sum() >= 3 && Arrays.stream(t).sum() <= 5);
		check("AllSumLessThan", same(3, range(0, 3)), (p, v) -> new AllSumLessThan(p, v, 4), t -> Arrays.stream(t).sum() <= 4);
		check("AllSumEqualTo", same(3, range(0, 3)), (p, v) -> new AllSumEqualTo(p, v, 5), t -> Arrays.stream(t).sum() == 5);
		// Exactly two of the four 0/1 values are set, which gives 6 tuples.
		check("BWeightedSumEQCoeff1", same(4, range(0, 1)), (p, v) -> new BWeightedSumEQCoeff1(p, v, new int[] { 1, 1, 1, 1 }, 2), t -> Arrays.stream(t).sum() == 2);
		// For example, (1,0,2) gives 1+0+6 = 7.
		check("WeightedSumEQ", same(3, range(0, 3)), (p, v) -> new WeightedSumEQ(p, v, new int[] { 1, 2, 3 }, 7), t -> t[0] + 2 * t[1] + 3 * t[2] == 7);
		// Even weights give an even sum, which is never 3, so no tuple passes and the run must
		// print UNSATISFIABLE with no solution.
		check("WeightedSumEQNone", same(3, range(0, 1)), (p, v) -> new WeightedSumEQ(p, v, new int[] { 2, 2, 2 }, 3), t -> false);
	}
}
