package norvetix.abstraction;

/**
 * The elements (value indexes) of a concrete domain that the concretization of an abstract value allows; none is
 * allowed at first.
 */
public class Concretizator {

	private final boolean[] allowed;

	public Concretizator(int nbElements) {
		allowed = new boolean[nbElements];
	}

	public void setElementTo(int element, boolean present) {
		allowed[element] = present;
	}

	public boolean isAllowed(int element) {
		return allowed[element];
	}
}
