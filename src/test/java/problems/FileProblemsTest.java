/*
 * Runs the problems that read the sample files and checks each printed solution against the same
 * file, parsed independently here. read turns each nonblank line into its whitespace-separated
 * integers, and each test indexes those lines by the layout its file format uses. Besides
 * satisfying files, the tests also run an unreachable multiknapsack target and a missing Simon
 * file and check how the program ends.
 */
package problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import norvetix.Run;

import org.junit.Test;

/**
 * The problems read from the sample files: each printed solution is checked against the file.
 */
public class FileProblemsTest {

	/**
	 * Blank lines are skipped, so the indices in the tests count only lines holding numbers.
	 */
	private static List<int[]> read(String path) throws IOException {
		List<int[]> lines = new ArrayList<int[]>();
		for (String line : Files.readAllLines(Path.of(path)))
			if (!line.isBlank())
				lines.add(Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray());
		return lines;
	}

	@Test
	public void multiknapsackSelectsItemsWithinCapacitiesAndOfTheGivenValue() throws IOException {
		List<int[]> file = read("samples/multiknapsack/mk8.txt");
		Run run = Run.of("problems.multiknapsack.Problem0", "Name=samples/multiknapsack/mk8.txt");
		assertEquals(run.toString(), "SATISFIABLE", run.result());
		int[] x = Run.values(run.solutions().get(0));
		int nbConstraints = file.get(0)[1];
		for (int i = 0; i <= nbConstraints; i++) {
			int sum = 0;
			for (int j = 0; j < x.length; j++)
				sum += file.get(i + 1)[j] * x[j];
			if (i == 0)
				assertEquals(file.get(0)[2], sum);
			else
				assertTrue(sum <= file.get(nbConstraints + 2)[i - 1]);
		}
		run = Run.of("problems.multiknapsack.Problem0", "Name=samples/multiknapsack/mk8-unreachable.txt");
		assertEquals(run.toString(), "UNSATISFIABLE", run.result());
	}

	@Test
	public void eternityPlacesEveryPieceOfEachPuzzleOnce() throws IOException {
		File[] puzzles = new File("samples/eternity").listFiles();
		// listFiles gives no fixed order; sorting lets the paths be compared with the "instance:"
		// lines in the order printed.
		Arrays.sort(puzzles);
		Run run = Run.of("problems.eternity.Problem0", "directory=samples/eternity");
		assertEquals(run.toString(), Arrays.stream(puzzles).map(File::getPath).toList(), run.lines("instance:"));
		assertEquals(puzzles.length, run.lines("SATISFIABLE").size());
		for (int k = 0; k < puzzles.length; k++) {
			List<int[]> file = read(puzzles[k].getPath());
			int n = file.get(0)[0], nbClues = file.get(2)[0];
			int[] values = Run.values(run.solutions().get(k));
			// Padded to n + 2 so that cells are indexed from 1 to n.
			int[][][] colors = new int[n + 2][n + 2][];
			boolean[] used = new boolean[n * n + 1];
			for (int x = 1; x <= n; x++)
				for (int y = 1; y <= n; y++) {
					// Each cell owns two consecutive variables, piece then rotation; for n = 4,
					// cell (2, 3) uses indices 2 * (4 + 2) = 12 and 13.
					int piece = values[2 * ((x - 1) * n + y - 1)], rotation = values[2 * ((x - 1) * n + y - 1) + 1];
					assertTrue(!used[piece]);
					used[piece] = true;
					colors[x][y] = new int[4];
					for (int edge = 0; edge < 4; edge++)
						colors[x][y][edge] = file.get(2 + nbClues + piece)[(edge - rotation + 4) % 4];
					// the border colour 0 exactly on the edges of the board: top, right, bottom, left
					assertEquals(y == 1, colors[x][y][0] == 0);
					assertEquals(x == n, colors[x][y][1] == 0);
					assertEquals(y == n, colors[x][y][2] == 0);
					assertEquals(x == 1, colors[x][y][3] == 0);
					if (x > 1)
						assertEquals(colors[x - 1][y][1], colors[x][y][3]);
					if (y > 1)
						assertEquals(colors[x][y - 1][2], colors[x][y][0]);
				}
			// a clue gives the row, the column, the piece and its rotation
			for (int c = 0; c < nbClues; c++) {
				int[] clue = file.get(3 + c);
				// The first clue number is the row y and the second the column x, the reverse of
				// the board's x, y order.
				int x = clue[1], y = clue[0];
				assertEquals(clue[2], values[2 * ((x - 1) * n + y - 1)]);
				assertEquals(clue[3], values[2 * ((x - 1) * n + y - 1) + 1]);
			}
		}
	}

	@Test
	public void simonSatisfiesEveryDifferenceLine() throws IOException {
		String path = "samples/simon/frequencies.txt";
		Run run = Run.of("problems.simon.Problem0", "Name=" + path);
		assertEquals(run.toString(), "SATISFIABLE", run.result());
		Map<String, Integer> solution = run.solutions().get(0);
		List<String> names = new ArrayList<String>();
		int nbConstraints = 0;
		for (String line : Files.readAllLines(Path.of(path))) {
			String[] t = line.trim().split("\\s+");
			// Blank lines, comments and one-token lines are skipped; the first line starting with
			// a name declares its variable Vi, i being the order of first appearance.
			if (line.isBlank() || line.startsWith("#") || t.length == 1)
				continue;
			if (!names.contains(t[0])) {
				names.add(t[0]);
				continue;
			}
			int distance = Math.abs(solution.get("V" + names.indexOf(t[0])) - solution.get("V" + names.indexOf(t[1])));
			int k = Integer.parseInt(t[4]);
			// Later lines relate the variables in t[0] and t[1]: with "D" their distance must
			// exceed t[4], otherwise it must equal it.
			assertTrue(line, t[2].equals("D") ? distance > k : distance == k);
			nbConstraints++;
		}
		assertEquals(names.size() + " constraints: " + nbConstraints, run.lines("variables:").get(0));
		// A missing file ends the run with exit code 1.
		run = Run.of("problems.simon.Problem0", "Name=samples/simon/missing.txt");
		assertEquals(run.toString(), 1, run.exitCode);
	}
}
