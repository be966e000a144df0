/*
 * Runs problems through Run as a user would and checks each printed outcome independently.
 * Solutions of the test instance are checked against its constraints restated in Java, magic
 * squares by their sums and knight paths by their moves. The travelling salesman optimum is
 * checked against an exhaustive search over tours. Options select the propagation techniques and
 * support manager variants, and further runs cover refused, missing and unknown parameters.
 */
package norvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

/**
 * The jobs of the foundation, run through norvetix.Resolution as a user runs them.
 */
public class FoundationTest {

	/**
	 * Checks that the run solved the test instance, and that every solution it printed satisfies the constraints.
	 */
	static void assertTestInstance(Run run) {
		assertEquals(run.toString(), "SATISFIABLE", run.result());
		for (Map<String, Integer> solution : run.solutions()) {
			int[] v = Run.values(solution);
			// v is indexed by variable id; the predicate restates the constraints that every
			// solution of the test instance must keep.
			assertTrue(run.toString(), v[0] != v[1] && Math.abs(v[3] - v[0]) > 2 && Math.abs(v[2] - v[0]) == 2
					&& v[2] - 2 <= v[1] && v[1] <= v[3] + 2 && v[1] != v[4]);
		}
	}

	private static void assertMagicSquare(Run run, int order) {
		assertEquals(run.toString(), "SATISFIABLE", run.result());
		int[] v = Run.values(run.solutions().get(0));
		// The magic constant is order(order²+1)/2, which is 15 for order 3.
		int limit = order * (order * order + 1) / 2, diagonal = 0, antiDiagonal = 0;
		for (int i = 0; i < order; i++) {
			int row = 0, column = 0;
			for (int j = 0; j < order; j++) {
				// Values are row-major: row i reads v[i*order+j] and column i reads v[i+j*order].
				row += v[i * order + j];
				column += v[i + j * order];
			}
			assertEquals(limit, row);
			assertEquals(limit, column);
			diagonal += v[i * order + i];
			// Uses the cell (i, order-1-i); for order 3 this gives indices 2, 4 and 6.
			antiDiagonal += v[i * order + order - 1 - i];
		}
		assertEquals(limit, diagonal);
		assertEquals(limit, antiDiagonal);
		assertEquals(order * order, java.util.Arrays.stream(v).distinct().count());
	}

	@Test
	public void testInstanceIsSolved() {
		assertTestInstance(Run.of("problems.test.Problem0"));
	}

	@Test
	public void magicSquareIsSolvedWithAndWithoutGlobalConstraints() {
		assertMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=no"), 3);
		assertMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=yes"), 3);
	}

	private static boolean isPrime(int n) {
		for (int d = 2; d * d <= n; d++)
			if (n % d == 0)
				return false;
		// Trial division stops once d² > n; this final test rejects 0 and 1, which the loop lets
		// through.
		return n >= 2;
	}

	/**
	 * Returns the number of prime-numbered squares that the queen does not attack.
	 */
	private static int checkKnightPathAndCountFreePrimes(int[] v, int size) {
		// v[0] is the queen's square and v[1..size²] are the knight's squares by step; size²
		// distinct values mean each square is visited once.
		assertEquals(size * size, java.util.Arrays.stream(v, 1, v.length).distinct().count());
		for (int k = 1; k < size * size; k++) {
			int dr = Math.abs(v[k] / size - v[k + 1] / size), dc = Math.abs(v[k] % size - v[k + 1] % size);
			// A square s is at row s/size and column s%size; the product of the differences is 2
			// only for a (1,2) or (2,1) knight move.
			assertTrue(dr * dc == 2);
		}
		int free = 0;
		// The prime step numbers from 2 to size² select the squares that are checked against the
		// queen.
		for (int k = 2; k <= size * size; k++) {
			if (!isPrime(k))
				continue;
			int q = v[0], s = v[k];
			// A square is attacked on the same column, row or diagonal; the queen's own square is
			// not counted as attacked, so it adds to free.
			boolean attacked = q != s && (q % size == s % size || q / size == s / size || Math.abs(q % size - s % size) == Math.abs(q / size - s / size));
			if (!attacked)
				free++;
		}
		return free;
	}

	@Test
	public void queenAttackingGivesAKnightPathWithEveryPrimeAttacked() {
		Run run = Run.of("problems.queenAttacking.Problem0", "size=5");
		assertEquals(run.toString(), "SATISFIABLE", run.result());
		assertEquals(0, checkKnightPathAndCountFreePrimes(Run.values(run.solutions().get(0)), 5));
	}

	@Test
	public void queenAttackingMinimisationEndsWithEveryPrimeAttacked() {
		Run run = Run.of("problems.queenAttacking.Problem0", "size=5", "-problem/optimization@mode=min");
		assertEquals(run.toString(), "OPTIMUM 0", run.result());
		List<Map<String, Integer>> solutions = run.solutions();
		assertEquals(0, checkKnightPathAndCountFreePrimes(Run.values(solutions.get(solutions.size() - 1)), 5));
	}

	static final String[] TRAVELLING_SALESMAN = { "problems.travellingSalesman.Problem0", "nbCitys=6", "mapSize=10", "seed=1", "-problem/optimization@mode=min" };

	/**
	 * Checks that the run of TRAVELLING_SALESMAN printed the length of the shortest tour, found by enumeration.
	 */
	static void assertShortestTour(Run run) {
		// the cities as the problem places them
		int n = 6, size = 10;
		int[] positions = new int[n];
		boolean[] used = new boolean[size * size];
		// Cells are redrawn until an unused one comes up, so the positions are distinct; seed 1, 6
		// cities and size 10 match TRAVELLING_SALESMAN.
		Random random = new Random(1);
		for (int i = 0; i < n; i++) {
			int p;
			do
				p = random.nextInt(size * size);
			while (used[p]);
			used[p] = true;
			positions[i] = p;
		}
		// Exhaustive search over all 6! = 720 city orders.
		double best = minimumTour(positions, size, new int[n], 0, new boolean[n]);
		String result = run.result();
		assertTrue(run.toString(), result.startsWith("OPTIMUM "));
		// substring(8) skips OPTIMUM and its space; the two lengths must agree within 1e-9.
		assertEquals(best, Double.parseDouble(result.substring(8)), 1e-9);
	}

	@Test(timeout = 60000)
	public void travellingSalesmanFindsTheShortestTour() {
		assertShortestTour(Run.of(TRAVELLING_SALESMAN));
		// a map of one cell cannot hold 4 cities
		Run refused = Run.of("problems.travellingSalesman.Problem0", "nbCitys=4", "mapSize=1", "seed=1");
		// Exit code 2 marks refused parameters, as for the order test below.
		assertEquals(refused.toString(), 2, refused.exitCode);
	}

	private static double minimumTour(int[] positions, int size, int[] tour, int k, boolean[] used) {
		if (k == tour.length) {
			double length = 0;
			for (int i = 0; i < tour.length; i++) {
				// (i+1) % n closes the cycle back to the first city.
				int a = positions[tour[i]], b = positions[tour[(i + 1) % tour.length]];
				// Euclidean distance between cells: with size 10, cells 0 and 13 are at rows 0 and
				// 1 and columns 0 and 3, giving hypot(1, 3) ≈ 3.162.
				length += Math.hypot(a / size - b / size, a % size - b % size);
			}
			return length;
		}
		double best = Double.MAX_VALUE;
		for (int c = 0; c < tour.length; c++)
			if (!used[c]) {
				used[c] = true;
				tour[k] = c;
				best = Math.min(best, minimumTour(positions, size, tour, k + 1, used));
				used[c] = false;
			}
		return best;
	}

	@Test
	public void forwardCheckingGivesValidSolutions() {
		for (int k : new int[] { 0, 2, 3, 5 }) {
			String technique = "-search/propagationTechnique@class=norvetix.propagation.forward.fc.ForwardChecking" + k;
			assertTestInstance(Run.of("problems.test.Problem0", technique));
			assertMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=no", technique), 3);
			assertMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=yes", technique), 3);
		}
	}

	@Test
	public void everySupportManagerVariantGivesValidSolutions() {
		// The same variant is set for both preprocessing and search.
		for (int variant = 0; variant <= 3; variant++)
			assertMagicSquare(Run.of("problems.magicSquare.Problem0", "order=3", "global=no", "-search/propagationTechnique/supportManager@variant=" + variant,
					"-preprocessing/propagationTechnique/supportManager@variant=" + variant), 3);
	}

	@Test
	public void parametersOutOfRangeAreRefusedAndMissingOnesAsked() {
		Run refused = Run.of("problems.magicSquare.Problem0", "order=1", "global=no");
		assertEquals(2, refused.exitCode);
		assertTrue(refused.err, refused.err.contains("order") && refused.err.contains("[2,1000]"));
		// Standard input answers the prompts in order: x is refused for order, then 3 and no are
		// accepted.
		Run asked = Run.withInput("x\n3\nno\n", "problems.magicSquare.Problem0");
		assertTrue(asked.out.contains("Order: ") && asked.out.contains("Globa constraints (yes/no) : "));
		assertTrue(asked.err.contains("order refuses x"));
		assertMagicSquare(asked, 3);
	}

	@Test
	public void unknownOptionsAndConfigurationKeysAreErrors() {
		Run run = Run.of("problems.test.Problem0", "-search/solver@class=norvetix.Missing");
		assertEquals(1, run.exitCode);
		assertTrue(run.err, run.err.startsWith("error: ") && run.err.contains("norvetix.Missing"));
		// An unknown option only has to write something to standard error.
		assertFalse(Run.of("problems.test.Problem0", "-unknown=1").err.isEmpty());
	}
}
