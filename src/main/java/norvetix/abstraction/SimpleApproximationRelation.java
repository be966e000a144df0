package norvetix.abstraction;

import norvetix.problem.domains.Domain;

/**
 * A mapping table: an abstract value stands for the concrete values that the table maps to it.
 */
public class SimpleApproximationRelation extends ApproximationRelation {

	/** uses[i] is the abstract value of the concrete value of index i. */
	private final int[] uses;

	public SimpleApproximationRelation(AbstractionManager manager, Domain concreteDomain, Domain abstractDomain, int[] uses) {
		super(manager, concreteDomain, abstractDomain);
		this.uses = uses;
	}

	@Override
	protected void concretize(Concretizator domainConcretization) {
		int abstractValue = abstractDomains[0].getUniqueValue();
		for (int i = 0; i < uses.length; i++)
			if (uses[i] == abstractValue)
				domainConcretization.setElementTo(i, true);
	}
}
