package norvetix.instance;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Small helpers shared by the problems, the constraints and the extension structures.
 */
public class Toolkit {

	/**
	 * Orders tuples of the same length element by element, in ascending order.
	 */
	public static final Comparator<int[]> lexicographicComparator = new Comparator<int[]>() {
		@Override
		public int compare(int[] t1, int[] t2) {
			for (int i = 0; i < t1.length; i++)
				if (t1[i] != t2[i])
					return t1[i] < t2[i] ? -1 : 1;
			return 0;
		}
	};

	/**
	 * Returns the number of entries of t equal to value.
	 */
	public static int countNbOccurences(int[] t, int value) {
		int cpt = 0;
		for (int v : t)
			if (v == value)
				cpt++;
		return cpt;
	}

	/**
	 * Returns a new array of the given length filled with value.
	 */
	public static int[] buildArrayWithOnlyValue(int length, int value) {
		int[] t = new int[length];
		Arrays.fill(t, value);
		return t;
	}

	/**
	 * Returns true iff every entry of t is equal to value.
	 */
	public static boolean isArrayOnlyContaining(int[] t, int value) {
		for (int v : t)
			if (v != value)
				return false;
		return true;
	}

	/**
	 * Returns true iff the token can be read as an int.
	 */
	public static boolean isInteger(String token) {
		try {
			Integer.parseInt(token);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns the class name of the object, relative to the package of the constraints when it lies in it.
	 */
	public static String getRelativeClassNameOf(Object object) {
		String name = object.getClass().getName();
		String prefix = "norvetix.constraints.";
		return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
	}

	/**
	 * Returns the number of bytes of the heap currently in use.
	 */
	public static long getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}
}
