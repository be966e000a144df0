package norvetix.problem;

import norvetix.constraints.Constraint;
import norvetix.problem.domains.Domain;
import norvetix.solvers.Solver;

import java.util.Arrays;

/**
 * A variable of a problem. Its id is its index in the variables of the problem, and its default name is
 * <code>V</code> followed by the id.
 */
public class Variable {

	private final Problem problem;

	private int id = -1;

	private final String name;

	protected Domain domain;

	/** The constraints whose scope holds the variable. */
	private Constraint[] involvingConstraints = new Constraint[0];

	/** The number of failures recorded against the variable. */
	private int nbFailures;

	/**
	 * Builds a variable whose domain holds the integers from min to max.
	 */
	public Variable(Problem problem, int min, int max) {
		this(problem, null, buildRange(min, max));
	}

	/**
	 * Builds a variable whose domain holds the given values, in the given order.
	 */
	public Variable(Problem problem, int[] values) {
		this(problem, null, values);
	}

	/**
	 * Builds a variable with the given name (or the default name if it is null) and values.
	 */
	public Variable(Problem problem, String name, int[] values) {
		this.problem = problem;
		this.name = name;
		this.domain = new Domain(this, values.clone());
	}

	private static int[] buildRange(int min, int max) {
		int[] values = new int[max - min + 1];
		for (int i = 0; i < values.length; i++)
			values[i] = min + i;
		return values;
	}

	public Problem getProblem() {
		return problem;
	}

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name != null ? name : "V" + id;
	}

	@Override
	public String toString() {
		return getName();
	}

	public Domain getDomain() {
		return domain;
	}

	public int getCurrentDomainSize() {
		return domain.getCurrentSize();
	}

	/**
	 * Returns true once the solver has assigned the variable.
	 */
	public boolean isAssigned() {
		Solver solver = problem.getSolver();
		return solver != null && solver.getVariableManager().isPast(this);
	}

	public boolean isFuture() {
		return !isAssigned();
	}

	public Constraint[] getInvolvingConstraints() {
		return involvingConstraints;
	}

	void addInvolvingConstraint(Constraint constraint) {
		involvingConstraints = Arrays.copyOf(involvingConstraints, involvingConstraints.length + 1);
		involvingConstraints[involvingConstraints.length - 1] = constraint;
	}

	/**
	 * Returns the weighted degree: the number of constraints involving the variable plus the failures recorded
	 * against it.
	 */
	public int getWeightedDegree() {
		return involvingConstraints.length + nbFailures;
	}

	public void incrementWeightedDegree() {
		nbFailures++;
	}

	/**
	 * Returns the dynamic degree: the number of constraints involving the variable and another future variable.
	 */
	public int getDynamicDegree() {
		int otherThanThis = isFuture() ? 1 : 0, degree = 0;
		for (Constraint constraint : involvingConstraints)
			if (constraint.getNbFutureVariables() > otherThanThis)
				degree++;
		return degree;
	}
}
