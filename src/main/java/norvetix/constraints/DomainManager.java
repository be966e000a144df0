package norvetix.constraints;

/**
 * Gives the sizes of the current domains of the scope of a constraint.
 */
public class DomainManager {

	private final Constraint constraint;

	/** The number of removals made recently on the domains of the scope. */
	private int nbRecentDomainRemovals;

	public DomainManager(Constraint constraint) {
		this.constraint = constraint;
	}

	/**
	 * Returns the product of the current domain sizes of the scope, except the one at the given position: the
	 * number of tuples in which a value of that position takes part.
	 */
	public double getDCurrentDomainSizeExcluding(int position) {
		double product = 1;
		for (int i = 0; i < constraint.getNbInvolvedVariables(); i++)
			if (i != position)
				product *= constraint.getInvolvedVariable(i).getCurrentDomainSize();
		return product;
	}

	public void setNbRecentDomainRemovals(int nbRecentDomainRemovals) {
		this.nbRecentDomainRemovals = nbRecentDomainRemovals;
	}
}
