package norvetix.tools.norvetixParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Gives the parameters of the problems. A parameter is given on the command line as <code>name=value</code>
 * (names are trimmed); otherwise it is asked on the standard output with its prompt and read from the standard
 * input. A value that is refused is asked again; when the standard input ends, a {@link ParameterException} is
 * thrown. A value once accepted is kept, so every instance of a run reads the same base value.
 */
public class ArgumentsManager {

	/**
	 * Thrown when a parameter gets no acceptable value.
	 */
	public static class ParameterException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		ParameterException(String message) {
			super(message);
		}
	}

	private static Map<String, String> values = new HashMap<String, String>();

	private static BufferedReader reader;

	private static int nbInstances = 1;

	/**
	 * Keeps the <code>name=value</code> arguments, reads the missing ones from the given input, and returns the
	 * other arguments in their order.
	 */
	public static List<String> load(String[] args, InputStream in) {
		values = new HashMap<String, String>();
		reader = new BufferedReader(new InputStreamReader(in));
		nbInstances = 1;
		List<String> others = new ArrayList<String>();
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (arg.startsWith("-") || i < 0)
				others.add(arg);
			else
				values.put(arg.substring(0, i).trim(), arg.substring(i + 1));
		}
		return others;
	}

	public static int getNbInstances() {
		return nbInstances;
	}

	/**
	 * Sets the number of instances of the run.
	 */
	public static void setNbInstances(int nb) {
		nbInstances = nb;
	}

	/**
	 * Returns the value of the parameter as converted by the parser, which gives null for a refused value.
	 */
	private static <T> T get(String name, String prompt, String expected, Function<String, T> parser) {
		String key = name.trim();
		String value = values.get(key);
		String refusal = "no value given for parameter " + key + " (" + expected + ")";
		while (true) {
			if (value == null) {
				System.out.print(prompt);
				System.out.flush();
				try {
					value = reader == null ? null : reader.readLine();
				} catch (IOException e) {
					value = null;
				}
				if (value == null)
					throw new ParameterException(refusal);
			}
			T result = parser.apply(value.trim());
			if (result != null) {
				values.put(key, value);
				return result;
			}
			refusal = "parameter " + key + " refuses " + value + ": " + expected + " expected";
			System.err.println(refusal);
			value = null;
		}
	}

	public static int getIntParameter(String name, String prompt, int min, int max) {
		return (int) getLongParameter(name, prompt, min, max);
	}

	public static long getLongParameter(String name, String prompt, long min, long max) {
		return get(name, prompt, "an integer in [" + min + "," + max + "]", s -> {
			try {
				long v = Long.parseLong(s);
				return v >= min && v <= max ? v : null;
			} catch (NumberFormatException e) {
				return null;
			}
		});
	}

	public static double getDoubleParameter(String name, String prompt, double min, double max) {
		return get(name, prompt, "a number in [" + min + "," + max + "]", s -> {
			try {
				double v = Double.parseDouble(s);
				return v >= min && v <= max ? v : null;
			} catch (NumberFormatException e) {
				return null;
			}
		});
	}

	public static boolean getBooleanParameter(String name, String prompt) {
		return get(name, prompt, "yes or no", s -> s.equalsIgnoreCase("yes") ? Boolean.TRUE : s.equalsIgnoreCase("no") ? Boolean.FALSE : null);
	}

	public static String getParameter(String name, String prompt) {
		return get(name, prompt, "a value", s -> s.isEmpty() ? null : s);
	}
}
