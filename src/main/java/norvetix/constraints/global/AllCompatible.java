/*
 * Abstract constraint requiring every pair of variables in the scope to be compatible under
 * isCompatible, which subclasses define. checkRealValues tests every pair of a full assignment.
 * tryRemovalsFrom filters from a singleton domain: it removes incompatible values from the other
 * future domains, then repeats the process from any domain it reduces to one value.
 */
package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.exceptions.MissingImplementationException;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AllCompatible extends Constraint implements GlobalConstraint {

	/****************************************************************************
	 ********************************** Building ********************************
	 ****************************************************************************/

	public AllCompatible(Problem problem, Variable[] scope) {
		super(problem, scope);
		key = getSignature().append(Toolkit.getRelativeClassNameOf(this)).toString();
	}

	/****************************************************************************
	 ****************************** Satisfiability ******************************
	 ****************************************************************************/

	protected abstract boolean isCompatible(Variable v1, int value1, Variable v2, int value2);

	@Override
	public boolean checkRealValues(int[] realValues) {
		// Pairs are passed in scope order, i before j, each pair once.
		for (int i = 0; i < realValues.length - 1; i++)
			for (int j = i + 1; j < realValues.length; j++)
				if (!isCompatible(involvedVariables[i], realValues[i], involvedVariables[j], realValues[j])) return false;
		return true;
	}


	/****************************************************************************
	 ****************************** Filtering ***********************************
	 ****************************************************************************/

	@Override
	protected Variable tryRemovalsFrom(Domain singletonDomain) {
		int value = singletonDomain.getUniqueValue();
		for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
			Domain futureDomain = futureVariable.getDomain();
			// The singleton's own domain is skipped, so its variable is never checked against
			// itself.
			if (futureDomain == singletonDomain) continue;
			// The size before filtering lets the check below recurse only when this pass brought
			// the domain down to one value, not when it was already a singleton.
			int sizeBefore = futureDomain.getCurrentSize();
			for (int index = futureDomain.getFirstValidIndex(); index != -1; index = futureDomain.getNextValidIndexAfter(index)) {
				int futureValue = futureDomain.toValue(index);
				// The singleton's variable and value always come first in the call.
				if (!isCompatible(singletonDomain.getVariable(), value, futureVariable, futureValue))
					futureDomain.removeElementAt(index, this);
			}
			// A wiped-out domain is reported by returning its variable; a non-null result stops
			// every enclosing call.
			if (futureDomain.getCurrentSize() == 0)
				return futureVariable;
			if (futureDomain.getCurrentSize() == 1 && futureDomain.getCurrentSize() != sizeBefore) {
				// A domain that reached size one can afterwards only stay at one or drop to zero,
				// so it starts a recursive pass at most once. The recursion depth therefore stays
				// within the number of future variables.
				Variable v = tryRemovalsFrom(futureDomain);
				if (v != null) return v;
			}
		}
		return null;
	}


	/****************************************************************************
	 ******************************* Miscellaneous ******************************
	 ****************************************************************************/

	@Override
	public void updateElement(Document doc, Element cons, boolean canonicalForm) {
		throw new MissingImplementationException();
	}
}
