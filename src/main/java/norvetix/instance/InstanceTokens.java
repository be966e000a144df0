package norvetix.instance;

/**
 * Tokens of the XML representation of instances.
 */
public class InstanceTokens {

	/**
	 * Returns the reference of the global constraint of the given name, e.g. <code>global:allDifferent</code>.
	 */
	public static String getGlobalNameOf(String name) {
		return "global:" + name;
	}
}
