/*
 * Builds a fixed instance of five variables, some over ranges and some over explicit value lists,
 * linked by five constraints of four kinds; it reads no parameters, so every instance number gives
 * the same problem.
 */
package problems.test;

import norvetix.constraints.binary.DifferentFrom;
import norvetix.constraints.binaryWithInteger.DifferenceEqualTo;
import norvetix.constraints.binaryWithInteger.DifferenceGreaterThan;
import norvetix.constraints.ternary.IntervalConstraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;

public class Problem0 extends Problem {

	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
	}
	
	/**
	 * Empty, since this instance takes no parameters.
	 */
	class Parameters implements IParameters {
		
	}
	
	public String getName() {
		return "Test";
	}
	
	public String getDescription() {
		return "Illustration instance of the XML representation of CSPS";
	}
	
	protected void addVariables() {
		addVariable(new Variable(this, 0, 6));
		addVariable(new Variable(this, 0, 6));
		// Variables are indexed in the order they are added; addConstraints refers to them by
		// these positions in variables.
		addVariable(new Variable(this, new int[] {1, 5, 10}));
		addVariable(new Variable(this, new int[] {1, 2, 3, 4, 5, 11, 12, 13, 14, 15}));
		addVariable(new Variable(this, 0, 6));
	}

	protected void addConstraints() {
		addConstraint(new DifferentFrom(this, new Variable[] {variables[0], variables[1]}));
		// Scope order matters: variable 3 comes first, variable 0 second, with the constant 2.
		addConstraint(new DifferenceGreaterThan(this, new Variable[] {variables[3], variables[0]}, 2));
		addConstraint(new DifferenceEqualTo(this, new Variable[] {variables[2], variables[0]}, 2));
		// Ternary constraint over variables 1, 2 and 3 with parameter 2.
		addConstraint(new IntervalConstraint(this, new Variable[] {variables[1], variables[2], variables[3]}, 2));
		addConstraint(new DifferentFrom(this, new Variable[] {variables[1], variables[4]}));
	}
}
