package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;

/**
 * The support unit of a unary constraint: a value is its own support when it satisfies the constraint.
 */
public class SupportUnitUnaryConstraint extends SupportUnit {

	private final int[] tuple = new int[1];

	public SupportUnitUnaryConstraint(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable);
	}

	@Override
	public void initialize() {
	}

	@Override
	public boolean getArcSupportOf(int valueIndex) {
		tuple[0] = valueIndex;
		return constraint.checkIndexes(tuple);
	}
}
