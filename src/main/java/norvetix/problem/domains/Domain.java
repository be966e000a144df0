package norvetix.problem.domains;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.solvers.Solver;
import norvetix.tools.elements.Elements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The domain of a variable. The index of a value is its position in the list of values given when the domain
 * was built; the present indexes are held by an {@link Elements}. Removals are recorded at the current depth of
 * the solver, so that backtracking restores them.
 */
public class Domain {

	/** Type names given to the lists of values met so far: equal lists share one name. */
	private static final Map<String, String> TYPE_NAMES = new HashMap<String, String>();

	private final Variable variable;

	private final int[] values;

	/** The index of each value, when the values are not min..max in order. */
	private Map<Integer, Integer> indexes;

	private final Elements elements;

	private final String typeName;

	public Domain(Variable variable, int[] values) {
		this.variable = variable;
		this.values = values;
		this.elements = new Elements(values.length);
		for (int i = 0; i < values.length; i++)
			if (values[i] != values[0] + i) {
				indexes = new HashMap<Integer, Integer>();
				for (int j = values.length - 1; j >= 0; j--)
					indexes.put(values[j], j);
				break;
			}
		synchronized (TYPE_NAMES) {
			String key = Arrays.toString(values);
			String name = TYPE_NAMES.get(key);
			if (name == null)
				TYPE_NAMES.put(key, name = "T" + TYPE_NAMES.size());
			this.typeName = name;
		}
	}

	public Variable getVariable() {
		return variable;
	}

	/**
	 * Returns a name shared by all the domains built with the same list of values.
	 */
	public String getDomainTypeName() {
		return typeName;
	}

	public Elements getElements() {
		return elements;
	}

	public int getMaximumSize() {
		return values.length;
	}

	public int getCurrentSize() {
		return elements.getNbPresentElements();
	}

	public boolean isEmpty() {
		return elements.getNbPresentElements() == 0;
	}

	public boolean hasIndex(int index) {
		return elements.isPresent(index);
	}

	/**
	 * Returns the first present index, or -1 when the domain is empty.
	 */
	public int getFirstValidIndex() {
		return elements.getFirstPresent();
	}

	/**
	 * Returns the first present index after the given one (which may just have been removed), or -1.
	 */
	public int getNextValidIndexAfter(int index) {
		return elements.getNextPresent(index);
	}

	public int toValue(int index) {
		return values[index];
	}

	/**
	 * Returns the index of the value, or -1 when the value is not in the domain.
	 */
	public int toIndex(int value) {
		if (indexes == null)
			return value - values[0] >= 0 && value - values[0] < values.length ? value - values[0] : -1;
		Integer index = indexes.get(value);
		return index == null ? -1 : index;
	}

	/**
	 * Returns the value of a domain reduced to one value.
	 */
	public int getUniqueValue() {
		assert getCurrentSize() == 1;
		return values[elements.getFirstPresent()];
	}

	/**
	 * Returns the index of a domain reduced to one value.
	 */
	public int getUniqueIndex() {
		assert getCurrentSize() == 1;
		return elements.getFirstPresent();
	}

	/**
	 * Removes the present index at the current depth of the solver (depth 0 before any search).
	 */
	public void removeElementAt(int index) {
		Solver solver = variable.getProblem().getSolver();
		elements.remove(index, solver == null ? 0 : solver.getCurrentDepth());
	}

	/**
	 * Removes the present index because of the given constraint.
	 */
	public void removeElementAt(int index, Constraint constraint) {
		removeElementAt(index);
	}
}
