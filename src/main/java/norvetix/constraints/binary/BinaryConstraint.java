/*
 * Base for two-variable constraints: it passes the scope to Constraint and checks the length of
 * two only when assertions are enabled.
 */
package norvetix.constraints.binary;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * A constraint whose scope holds two variables.
 */
public abstract class BinaryConstraint extends Constraint {

	public BinaryConstraint(Problem problem, Variable[] variables) {
		super(problem, variables);
		assert variables.length == 2;
	}
}
