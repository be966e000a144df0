package problems.selection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import norvetix.Run;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.Categories;

import org.junit.Test;

/**
 * The selection jobs, alone and through an abstraction level, against an enumeration of the selections of 8
 * objects in 3 categories; then the rules they rest on.
 */
public class SelectionTest {

	private static Run run(long seed, int sum, int version, String... options) {
		List<String> args = new ArrayList<String>(Arrays.asList("problems.selection.Problem0", "nbObjects=8", "nbMachineCategories=3", "nbSharings=3",
				"nbIncompatibilities=4", "selectionSum=" + sum, "version=" + version, "seed=" + seed));
		args.addAll(Arrays.asList(options));
		return Run.of(args.toArray(new String[0]));
	}

	private static int count(int selection, boolean[][] in, int... categories) {
		int nb = 0;
		for (int o = 0; o < in.length; o++)
			for (int c : categories)
				if ((selection >> o & 1) == 1 && in[o][c]) {
					nb++;
					break;
				}
		return nb;
	}

	/**
	 * Returns the selections (bit o for object o) that satisfy every constraint of the instance.
	 */
	private static List<Integer> enumerate(long seed, int sum, int version) {
		Random random = new Random(seed);
		Categories categories = new Categories(8, 3, 3, random);
		Incompatibilities incompatibilities = new Incompatibilities(8, 4, random);
		Bounds bounds = new Bounds(categories, incompatibilities, random);
		boolean[][] in = categories.getIsObjectInCategory();
		List<Integer> solutions = new ArrayList<Integer>();
		for (int s = 0; s < 256; s++) {
			boolean ok = count(s, in, 0) + count(s, in, 1) + count(s, in, 2) == sum;
			for (int o = 0; o < 8; o++)
				for (int p = o + 1; p < 8; p++)
					ok &= (s >> o & s >> p & 1) == 0 || incompatibilities.isCompatible(o, p);
			for (int c = 0; c < 3; c++)
				ok &= bounds.getBoundsOf1Category()[c].getMin() <= count(s, in, c) && count(s, in, c) <= bounds.getBoundsOf1Category()[c].getMax();
			for (Bounds.For2Categories b : bounds.getBoundsOf2Categories())
				ok &= version < 2 || count(s, in, b.getCategory1(), b.getCategory2()) <= b.getMax();
			for (Bounds.For3Categories b : bounds.getBoundsOf3Categories())
				ok &= version < 3 || count(s, in, b.getCategory1(), b.getCategory2(), b.getCategory3()) <= b.getMax();
			if (ok)
				solutions.add(s);
		}
		return solutions;
	}

	private static void assertAgrees(Run run, List<Integer> solutions) {
		assertEquals(run.toString(), solutions.isEmpty() ? "UNSATISFIABLE" : "SATISFIABLE", run.result());
		if (!solutions.isEmpty()) {
			int[] v = Run.values(run.solutions().get(0));
			int s = 0;
			for (int o = 0; o < 8; o++)
				s |= v[o] << o;
			assertTrue(run.toString(), solutions.contains(s));
		}
	}

	@Test
	public void verdictAgreesWithEnumeration() {
		for (int seed = 1; seed <= 4; seed++)
			for (int sum = 4; sum <= 6; sum += 2)
				for (int version = 1; version <= 3; version++)
					assertAgrees(run(seed, sum, version), enumerate(seed, sum, version));
	}

	@Test
	public void abstractionLevelKeepsTheVerdict() {
		// (7, 4): the first abstract solution has no concretization; (1, 4): none has
		for (int[] instance : new int[][] { { 7, 4 }, { 1, 4 }, { 2, 4 } })
			for (int abstractVersion = 1; abstractVersion <= 3; abstractVersion++)
				for (int reformulation = 0; reformulation <= 1; reformulation++)
					assertAgrees(run(instance[0], instance[1], 3, "-levels=1", "abstractVersion=" + abstractVersion, "reformulation=" + reformulation),
							enumerate(instance[0], instance[1], 3));
	}

	private static int shared(boolean[][] in, int... categories) {
		int nb = 0;
		for (boolean[] row : in)
			nb += Arrays.stream(categories).allMatch(c -> row[c]) ? 1 : 0;
		return nb;
	}

	@Test
	public void categoriesCountUnionsIntersectionsAndStrictCategories() {
		Categories categories = new Categories(10, 4, 6, new Random(5));
		boolean[][] in = categories.getIsObjectInCategory(), inclusion = categories.getIsStrictCategoryInCategory();
		int nbMemberships = 0;
		int[] strictCategoryOf = new int[10];
		for (int sc = 0; sc < categories.getNbStrictCategories(); sc++)
			for (int o : categories.getObjectsOfStrictCategory(sc)) {
				strictCategoryOf[o] = sc;
				nbMemberships += categories.getCategoriesOfObject(o).length;
				assertArrayEquals(categories.getCategoriesOfObject(o), categories.getCategoriesOfStrictCategory(sc));
			}
		assertEquals(10 + 6, nbMemberships);
		for (int o = 0; o < 10; o++)
			for (int p = 0; p < 10; p++)
				assertEquals(strictCategoryOf[o] == strictCategoryOf[p], Arrays.equals(in[o], in[p]));
		for (int c1 = 0; c1 < 4; c1++)
			for (int c2 = c1 + 1; c2 < 4; c2++) {
				assertEquals(count(1023, in, c1, c2), categories.getNbObjectsOfCategories(c1, c2));
				assertEquals(shared(in, c1, c2), categories.getNbObjectsSharedByCategories(c1, c2));
				assertEquals(count(-1, inclusion, c1, c2), categories.getNbStrictCategoriesOfCategories(c1, c2));
				for (int c3 = c2 + 1; c3 < 4; c3++) {
					assertEquals(count(1023, in, c1, c2, c3), categories.getNbObjectsOfCategories(c1, c2, c3));
					assertEquals(shared(in, c1, c2, c3), categories.getNbObjectsSharedByCategories(c1, c2, c3));
					assertEquals(count(-1, inclusion, c1, c2, c3), categories.getNbStrictCategoriesOfCategories(c1, c2, c3));
				}
			}
		// a single category leaves no membership to share
		assertEquals(4, new Categories(4, 1, 2, new Random(1)).getNbObjectsOfCategory(0));
	}

	@Test
	public void abstractCategoryConstraintsAreSound() {
		Problem problem = new Problem() {
			public String getName() {
				return "";
			}

			protected void setParametersOfInstance(int numInstance) {
			}

			protected void addVariables() {
			}

			protected void addConstraints() {
			}
		};
		Variable x = new Variable(problem, 0, 8), y = new Variable(problem, 0, 8), z = new Variable(problem, 0, 8);
		Categories categories = new Categories(8, 3, 6, new Random(3));
		boolean[][] in = categories.getIsObjectInCategory();
		for (int s = 0; s < 256; s++) {
			// the selected objects of the union are at least those that the abstraction counts
			int[] n = { count(s, in, 0), count(s, in, 1), count(s, in, 2) };
			assertTrue(new Abstract2CategoriesConstraint(problem, x, y, count(s, in, 0, 1), shared(in, 0, 1)).checkRealValues(n));
			assertTrue(new Abstract3CategoriesConstraint(problem, x, y, z, count(s, in, 0, 1, 2), shared(in, 0, 1), shared(in, 0, 2), shared(in, 1, 2),
					shared(in, 0, 1, 2)).checkRealValues(n));
		}
		// 2 + 2 selected objects, of which 1 can be shared, cover at least 3 objects
		assertFalse(new Abstract2CategoriesConstraint(problem, x, y, 2, 1).checkRealValues(new int[] { 2, 2 }));
		assertTrue(new Abstract2CategoriesConstraint(problem, x, y, 3, 1).checkRealValues(new int[] { 2, 2 }));
		// 2 + 2 + 2 with 1 object in the three categories and 1 more in each pair: at least 3
		assertFalse(new Abstract3CategoriesConstraint(problem, x, y, z, 2, 2, 2, 2, 1).checkRealValues(new int[] { 2, 2, 2 }));
		assertTrue(new Abstract3CategoriesConstraint(problem, x, y, z, 3, 2, 2, 2, 1).checkRealValues(new int[] { 2, 2, 2 }));
	}
}
