package norvetix.problem;

/**
 * The optimisation mode of a problem, read from <code>problem/optimization@mode</code>.
 */
public enum Optimization {
	NO, MIN, MAX;

	public boolean isNotNo() {
		return this != NO;
	}
}
