/*
 * Runs a 2-job, 2-operation open shop instance with seed 1, under minimisation alone and through
 * abstraction levels, and checks the last printed schedule against durations rebuilt in the test.
 * durationsOnMachines replays the problem's random draws: durations first, then a reseed and a
 * shuffle of each job's machine order. assertSchedule decodes start and machine variables, checks
 * limits, job order and machine overlaps, and returns the makespan so tests can compare it with
 * the optimum.
 */
package problems.openShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import norvetix.Run;
import norvetix.tools.math.BratleyRandomizer;

import org.junit.Test;

/**
 * The open shop jobs, alone and through an abstraction level, run as a user runs them.
 */
public class OpenShopTest {

	private static final String[] INSTANCE = { "problems.openShop.Problem0", "nbJobs=2", "nbOperations=2", "seed=1" };

	/**
	 * Appends the given options after the fixed instance arguments.
	 */
	private static Run run(String... args) {
		String[] all = new String[INSTANCE.length + args.length];
		System.arraycopy(INSTANCE, 0, all, 0, INSTANCE.length);
		System.arraycopy(args, 0, all, INSTANCE.length, args.length);
		return Run.of(all);
	}

	/**
	 * Returns on[i][m], the duration of job i on machine m, drawn as the problem draws it.
	 */
	private static int[][] durationsOnMachines(int nbJobs, int nbOperations) {
		// Both seeds and the order of draws must follow the problem's own generation; any other
		// draw order gives other durations.
		BratleyRandomizer br = new BratleyRandomizer(1166510396);
		int[][] durations = new int[nbJobs][nbOperations], machines = new int[nbJobs][nbOperations], on = new int[nbJobs][nbOperations];
		for (int i = 0; i < nbJobs; i++)
			for (int j = 0; j < nbOperations; j++) {
				durations[i][j] = br.getU(1, 99);
				machines[i][j] = j;
			}
		br.reSeed(164000672);
		for (int i = 0; i < nbJobs; i++)
			for (int j = 0; j < nbOperations; j++) {
				// Each position j of a job swaps with a position drawn from j to the last,
				// shuffling which machine runs each operation.
				int k = br.getU(j, nbOperations - 1), t = machines[i][j];
				machines[i][j] = machines[i][k];
				machines[i][k] = t;
			}
		for (int i = 0; i < nbJobs; i++)
			for (int j = 0; j < nbOperations; j++)
				on[i][machines[i][j]] = durations[i][j];
		return on;
	}

	/**
	 * Checks that the last solution printed is a schedule of the 2x2 instance starting by the limit, and returns its
	 * makespan.
	 */
	private static int assertSchedule(Run run, int limit) {
		List<Map<String, Integer>> solutions = run.solutions();
		// Under minimisation each printed solution improves on the last, so the last is the best
		// found.
		int[] v = Run.values(solutions.get(solutions.size() - 1));
		int[][] d = durationsOnMachines(2, 2);
		int makespan = 0;
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++) {
				// V0 to V3 hold the start of operation j of job i at i * 2 + j, and V4 to V7 its
				// machine at the same offset plus 4.
				int start = v[i * 2 + j], machine = v[4 + i * 2 + j], end = start + d[i][machine];
				assertTrue(run.toString(), 0 <= start && start <= limit);
				makespan = Math.max(makespan, end);
				if (j == 0)
					assertTrue(run.toString(), end <= v[i * 2 + 1] && machine != v[4 + i * 2 + 1]);
				// The condition i == 0 makes this run only for job 0: against each operation of
				// job 1, a shared machine needs one to end before the other starts.
				for (int l = 0; i == 0 && l < 2; l++)
					assertTrue(run.toString(), machine != v[4 + 2 + l] || end <= v[2 + l] || v[2 + l] + d[1][machine] <= start);
			}
		return makespan;
	}

	@Test
	public void bestMakespanIsARealSchedule() {
		Run run = run("limit=150", "-problem/optimization@mode=min");
		// 115 is the load of the busiest machine (54 + 61), so no schedule is shorter
		assertEquals(run.toString(), "OPTIMUM 115", run.result());
		assertEquals(115, assertSchedule(run, 150));
	}

	@Test
	public void abstractionLevelGivesValidSchedules() {
		for (String[] mode : new String[][] { { "abstractionMode=0", "timeGranularity=30" }, { "abstractionMode=2", "timeGranularity=30", "machineGranularity=2" } }) {
			// Rows with two options default to machineGranularity=1.
			Run run = run("limit=150", "-levels=1", mode[0], mode[1], mode.length > 2 ? mode[2] : "machineGranularity=1", "-problem/optimization@mode=min");
			assertEquals(run.toString(), "OPTIMUM 115", run.result());
			assertEquals(115, assertSchedule(run, 150));
		}
		// Without the optimisation option the first solution suffices, so the verdict is
		// SATISFIABLE.
		Run run = run("limit=150", "-levels=1", "abstractionMode=1", "machineGranularity=2");
		assertEquals(run.toString(), "SATISFIABLE", run.result());
		assertSchedule(run, 150);
	}

	@Test
	public void tooShortHorizonHasNoScheduleAtAnyLevel() {
		// A limit of 50 is below the 115 needed, so no level finds a schedule.
		assertEquals("NO SOLUTION", run("limit=50", "-problem/optimization@mode=min").result());
		assertEquals("NO SOLUTION", run("limit=50", "-levels=1", "abstractionMode=2", "timeGranularity=10", "machineGranularity=2", "-problem/optimization@mode=min").result());
	}

	@Test
	public void bratleyDurationsGiveThePublishedLowerBound() {
		Run run = Run.of("problems.openShop.Problem0", "nbJobs=4", "nbOperations=4", "limit=1", "seed=1");
		// With 4 jobs and 4 operations, the printed lower bound and the first two tab-separated
		// rows of the duration table must match.
		assertTrue(run.toString(), run.out.contains("LB : 186") && run.out.contains("54\t34\t61\t2\t\n9\t15\t89\t70\t"));
	}
}
