/*
 * Base for binary constraints carrying two integer constants, which subclasses read from the
 * protected fields value0 and value1.
 */
package norvetix.constraints.binary;

import norvetix.problem.Problem;
import norvetix.problem.Variable;

/**
 * A binary constraint with two integer constants.
 */
public abstract class BinaryConstraintWithTwoIntegers extends BinaryConstraint {

	protected int value0, value1;

	public BinaryConstraintWithTwoIntegers(Problem problem, Variable[] variables, int value0, int value1) {
		super(problem, variables);
		this.value0 = value0;
		this.value1 = value1;
	}

	/**
	 * Returns the two integers.
	 */
	@Override
	public String[] getNamesOfConstants(int mode) {
		// The mode argument is ignored; the names are the decimal forms of value0 then value1.
		return new String[] { Integer.toString(value0), Integer.toString(value1) };
	}
}
