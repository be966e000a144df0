package problems.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import norvetix.Run;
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
		// seed 1: the bounds on pairs of categories of version 2 leave no selection
		for (int[] instance : new int[][] { { 1, 1 }, { 1, 2 }, { 7, 3 } })
			assertAgrees(run(instance[0], 4, instance[1]), enumerate(instance[0], 4, instance[1]));
		// without sharing, each selected object counts once
		Run run = Run.of("problems.selection.Problem0", "nbObjects=8", "nbMachineCategories=3", "nbSharings=0", "nbIncompatibilities=4", "selectionSum=4", "version=1", "seed=7");
		assertEquals(run.toString(), 4, Arrays.stream(Run.values(run.solutions().get(0))).sum());
	}

	@Test
	public void abstractionLevelKeepsTheVerdict() {
		// seed 7: the first abstract solution has no concretization, the second has; seed 1: none of the three has
		for (int[] instance : new int[][] { { 7, 0 }, { 1, 1 } })
			assertAgrees(run(instance[0], 4, 3, "-levels=1", "abstractVersion=1", "reformulation=" + instance[1]), enumerate(instance[0], 4, 3));
	}
}
