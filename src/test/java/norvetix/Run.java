package norvetix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the program as a user does, with the given arguments and standard input, and keeps what it prints.
 */
public class Run {

	public final int exitCode;

	public final String out, err;

	private Run(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	public static Run withInput(String input, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(bout, true));
			System.setErr(new PrintStream(berr, true));
			int code = Resolution.run(args);
			return new Run(code, bout.toString(), berr.toString());
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
	}

	public static Run of(String... args) {
		return withInput("", args);
	}

	/**
	 * Returns the lines that start with the given prefix, without it.
	 */
	public List<String> lines(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (String line : out.split("\n"))
			if (line.startsWith(prefix))
				lines.add(line.substring(prefix.length()).trim());
		return lines;
	}

	/**
	 * Returns the printed solutions, each as the values of the variables by name.
	 */
	public List<Map<String, Integer>> solutions() {
		List<Map<String, Integer>> solutions = new ArrayList<Map<String, Integer>>();
		for (String line : lines("solution:")) {
			Map<String, Integer> solution = new LinkedHashMap<String, Integer>();
			for (String token : line.split(" "))
				solution.put(token.substring(0, token.indexOf('=')), Integer.parseInt(token.substring(token.indexOf('=') + 1)));
			solutions.add(solution);
		}
		return solutions;
	}

	/**
	 * Returns the values of the variables V0, V1, ... of the given solution.
	 */
	public static int[] values(Map<String, Integer> solution) {
		int[] values = new int[solution.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = solution.get("V" + i);
		return values;
	}

	/**
	 * Returns the result line of the first instance.
	 */
	public String result() {
		for (String line : out.split("\n"))
			if (line.matches("SATISFIABLE|UNSATISFIABLE|NO SOLUTION|OPTIMUM .*|BEST .*"))
				return line;
		return null;
	}

	@Override
	public String toString() {
		return "exit " + exitCode + "\n" + out + err;
	}
}
