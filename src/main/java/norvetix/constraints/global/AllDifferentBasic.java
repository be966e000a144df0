/*
 * Enforces that the variables in its scope take pairwise different values. Whenever a domain holds
 * a single value, that value is deleted from the domains of the other future variables. Each
 * effective deletion is reported to the current propagation set. A domain that empties makes the
 * check fail, after the failure is counted on the forward propagation technique. The
 * single-variable check also runs a counting test: the number of past variables plus the number of
 * distinct values still open to future variables must reach the arity.
 */
package norvetix.constraints.global;

import norvetix.instance.InstanceTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.propagation.propagationSets.PropagationSet;
import norvetix.tools.elements.Elements;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * A basic implementation of the AllDifferent constraint.
 * Note that its arity is not limited and the filtering algorithm has not any optimality claim. See also {@link AllDifferentVeryBasic}.
 */
public final class AllDifferentBasic extends AbstractAllDifferent {

	/**
	 * The set used to collect the values still present in the domains of the involved variables.
	 */
	private Set<Integer> set = new HashSet<Integer>();

	/**
	 * Creates a new constraint AllDifferent with the specified scope.
	 * @param problem the problem in which the constraint is created.
	 * @param variables the scope of the constraint.
	 */
	public AllDifferentBasic(Problem problem, Variable[] variables) {
		super(problem, variables);
	}

	/**
	 * Scans the scope in order, clearing the shared set first. Each singleton domain pushes its
	 * value out of the other future domains, and the values present in every scanned domain are
	 * gathered into the set.
	 */
	@Override
	public boolean isConsistent() {
		PropagationSet propagationSet = problem.getSolver().getCurrentPropagationTechnique().getPropagationSet();
		set.clear();
		for (int i=0; i<involvedVariables.length; i++) {
			if (involvedVariables[i].getDomain().getCurrentSize() == 1) {
				int value = involvedVariables[i].getDomain().getUniqueValue();
				for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
					if (futureVariable != involvedVariables[i]) {
						Domain futureDomain = futureVariable.getDomain();
						int futureIndex = futureDomain.toIndex(value); 
						// Note that futureIndex could be -1.
						if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
							// Deleting the value can empty the domain; the failure is then charged
							// to this constraint and that variable before returning false.
							futureDomain.removeElementAt(futureIndex, this);
							if (futureDomain.getCurrentSize() == 0) {
								((ForwardPropagationTechnique)problem.getSolver().getCurrentPropagationTechnique()).incrementNbFailuresOf(this, futureVariable, 1);
								return false;
							}
							// Reports one removed value, so the propagation set can schedule the
							// revised variable.
							propagationSet.updateAfterEffectiveRevisionOf(this, futureVariable, 1);
						}
					}
				}
			}
			Domain domain = involvedVariables[i].getDomain();
			Elements elements = domain.getElements(); 
			for (int index=elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) 
				set.add(domain.toValue(index));
		}
		// The domain manager's recent-removal count is set back to zero once every singleton has
		// been handled.
		domainManager.setNbRecentDomainRemovals(0);
		return true;
	}

	/**
	 * Propagates from the given variable only when it is bound, then applies the counting test to
	 * the remaining future variables.
	 */
	@Override
	public boolean isConsistent(Variable variable) {
		if (variable.getDomain().getCurrentSize() == 1) {
			ForwardPropagationTechnique pt = (ForwardPropagationTechnique)problem.getSolver().getCurrentPropagationTechnique();
			int value = variable.getDomain().getUniqueValue();
			for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
				if (futureVariable != variable) {
					Domain futureDomain = futureVariable.getDomain();
					int futureIndex = futureDomain.toIndex(value); 
					// Note that futureIndex could be -1.
					if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
						futureDomain.removeElementAt(futureIndex, this);
						if (futureDomain.getCurrentSize() == 0) {
							pt.incrementNbFailuresOf(this, futureVariable, 1);
							return false;
						}
						pt.getPropagationSet().updateAfterEffectiveRevisionOf(this, futureVariable, 1);
					}
				}
			}
		}
		// Counting test: with 5 variables, 2 of them past and future domains {1,2},{2},{1,2}, the
		// set ends as {1,2}, and 2+2=4 < 5, so the result is false; if the third domain were {3},
		// the set would reach {1,2,3}, 2+3=5, and the loop would return true.
		set.clear();
		int nbPastVariables = getNbPastVariables();
		for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
			Domain domain = futureVariable.getDomain();
			Elements elements = domain.getElements(); 
			for (int index=elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) 
				set.add(domain.toValue(index));
			// Stops as soon as enough distinct values are known, so later future domains are not
			// scanned.
			if (nbPastVariables + set.size() >= involvedVariables.length) 
				return true;
		}
		// Reached only when no check inside the loop succeeded; with no future variable the set
		// stays empty and the past count alone decides.
		if (nbPastVariables + set.size() < involvedVariables.length) 
			return false;
		return true;
	}

	
	// Returns true if the two values are different.
	protected boolean isCompatible(Variable x, int a, Variable y, int b) {
		if (a != b)
			return true;
		return false;
	}

	/**
	 * Removes the singleton's value from every other future domain, and repeats from any domain
	 * that drops to one value. Returns the first variable whose domain becomes empty, or null when
	 * none does.
	 */
	@Override
	protected Variable tryRemovalsFrom(Domain singletonDomain) {
		int value = singletonDomain.getUniqueValue();
		for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
			Domain futureDomain = futureVariable.getDomain();
			if (futureDomain != singletonDomain) {
				int futureIndex = futureDomain.toIndex(value); 
				// Note that futureIndex could be -1.
				if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
					futureDomain.removeElementAt(futureIndex, this);
					if (futureDomain.getCurrentSize() == 0)
						return futureVariable;
					if (futureDomain.getCurrentSize() == 1) {
						Variable v = tryRemovalsFrom(futureDomain);
						if (v != null)
							return v;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Ignores both name arrays and always gives the same predicate name.
	 */
	public static String getPredicateExpression(String []variableNames, String []constantNames) {
		return "allDifferent";
	}

	@Override
	public void updateElement(Document document, org.w3c.dom.Element constraintElement, boolean canonicalForm) {
		// Only the reference attribute is written; the document and canonicalForm arguments are
		// not read.
		constraintElement.setAttribute("reference", InstanceTokens.getGlobalNameOf("allDifferent"));
	}

}
