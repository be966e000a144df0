package norvetix.propagation.forward.fc;

import norvetix.propagation.forward.ForwardPropagationTechnique;

/**
 * The class <code>ForwardChecking</code> must be extended by any classes that
 * represent forward checking filterings.
 * <p>
 * Warning: The method {@link #checkConsistency()} always returns true since,
 * with forward checking, domain wipe out are interpreted as backtracks and not
 * as consistency violations.
 */
public abstract class ForwardChecking extends ForwardPropagationTechnique {

	// Redéfinition de la méthode checkConsistency()
	@Override
	public boolean checkConsistency() {
		// Always true: with forward checking a domain wipe-out is handled as a backtrack, not
		// reported as a violation.
		return true;
	}
}
