package norvetix.propagation.revisionManagers.revisionUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.revisionManagers.RevisionManager;
import norvetix.propagation.supportManagers.SupportManager;

/**
 *	RevisionUnit objects are associated whith a constraint 'C' and
 *	a variable 'x' involved in 'C' and contain information about 'x'.
 */
public abstract class RevisionUnit {

	/** The revision manager used by this revision unit */
	protected RevisionManager revisionManager;
	/** The constraint of this revision unit */
	protected Constraint constraint;
	/** The reference to the variable of this revision unit */
	protected Variable variable;
	
	/** The position of the variable in the constraint */
	protected int variablePosition;
	/** The domain of the variable */
	protected Domain domain;
	/** The support manager used by this revision unit */
	protected SupportManager supportManager;



	public Constraint getConstraint() {
		return constraint;
	}

	public Variable getVariable() {
		return variable;
	}


	
	/** Initialize a revision unit with the given parameters. */
	public RevisionUnit(RevisionManager revisionManager, Constraint constraint, Variable variable) {
		// The position and domain are cached once, so the variable must be involved in the
		// constraint when the unit is built.
		this.revisionManager = revisionManager; 
		this.constraint = constraint; 
		this.variable = variable;
		this.variablePosition = constraint.getPositionOf(variable);
		this.domain = variable.getDomain();
		// The support manager is read from the propagation technique at construction, so it must
		// exist before any unit is created.
		this.supportManager = revisionManager.getPropagationTechnique().getSupportManager();
	}
	
	/** Computes and returns true if the revision unit must be revised. */
	public abstract boolean mustBeRevised();

	/** Revise this revision unit */
	public abstract void revise();

	/** Displays the revision unit on the output stream */
	public void display() {
		System.out.println("Revision unit of " + constraint + " " + variable);
	}

}
