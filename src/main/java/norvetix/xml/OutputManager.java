package norvetix.xml;

/**
 * Writes the information messages of a resolution.
 */
public class OutputManager {

	/**
	 * Prints an information message on the standard output.
	 */
	public static void printInfo(String message) {
		System.out.println("info: " + message);
	}
}
