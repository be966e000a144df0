/*
 * Enforces all-different by forward checking over the future variables. When every domain shares
 * one non-null type name, the constructor picks index mode, which uses residues and a
 * depth-stamped stack of indexes still available. Otherwise it picks value mode, which handles
 * values directly and counts distinct ones in a hash set. An assignment removes its value from the
 * future domains through makeFilteringFrom, and filter propagates domains left with one value.
 * checkNbValues then tests that past variables plus the remaining distinct values cover the scope.
 */
package norvetix.constraints.global;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.propagation.forward.ForwardPropagationTechnique;
import norvetix.tools.elements.Elements;
import norvetix.tools.elements.StackElements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of constraint AllDifferent with forward checking (partially) 
 */
public final class AllDifferent extends AbstractAllDifferent {

	/**
	 * For each value index, a variable whose domain held that index when last checked;
	 * checkNbValues tries it before scanning the future variables.
	 */
	private Variable[] residues;
	private Elements elements;
	
	/**
	 * Non-null only in value mode; the filtering methods test it to choose between values and
	 * indexes.
	 */
	private Set<Integer> set;
	
	
	/**
	 * When true, the constructor takes value mode whatever the domain types are.
	 */
	private boolean oldMode = false; 
	
	
	/**
	 * Index mode sizes its arrays from the first variable's domain and applies one index to every
	 * domain. It is therefore chosen only when each domain type name is non-null and equal to the
	 * first.
	 */
	private boolean areSimilarDomains() {
		String s = involvedVariables[0].getDomain().getDomainTypeName();
		if (s == null)
			return false;
		for (int i = 1; i < involvedVariables.length; i++) {
			String ss = involvedVariables[i].getDomain().getDomainTypeName();
			if (ss == null || !s.equals(ss))
				return false;
		}
		return true;
	}
	

	@Override
	public void triggerUponBacktracking() {
		// Undoes stack removals made at the current depth or deeper; in value mode there is no
		// stack.
		if (elements != null)
			elements.restoreElementsAtLevelGreaterThanOrEqualTo(problem.getSolver().getCurrentDepth());
	}
	
	/**
	 * Removes element, an index or a value depending on the mode, from each future domain except
	 * the domain of variable. It returns false on a wipe-out after counting the failure, and calls
	 * itself for any domain it brings down to one value.
	 */
	private boolean filter(Variable variable, int element, Variable pivot) {
		ForwardPropagationTechnique pt = (ForwardPropagationTechnique) problem.getSolver().getCurrentPropagationTechnique();
		boolean beforePivot = true;
		for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
			if (futureVariable == variable) continue;
			// When pivot equals variable, the continue above skips it first, so beforePivot stays
			// true for the whole loop. It turns false only in nested index-mode calls, where
			// variables after pivot are still ahead of makeFilteringFrom's loop and its size-one
			// check.
			if (futureVariable == pivot)
				beforePivot = false;
			Domain futureDomain = futureVariable.getDomain();
			int futureIndex = (set != null) ? futureDomain.toIndex(element) : element;
			if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
				futureDomain.removeElementAt(futureIndex, this);
				if (futureDomain.getCurrentSize() == 0) {  // we have a failure
					pt.incrementNbFailuresOf(this, futureVariable, 1);
					return false;
				}
				if (beforePivot && futureDomain.getCurrentSize() == 1) {   // we have to propagate singleton (all constraints must be considered)
					if (set != null) {
						if (!filter(futureVariable, futureDomain.getUniqueValue(), futureVariable)) return false;
					}
					else {
						int index = futureDomain.getUniqueIndex();
						// The remaining index now belongs to this variable, so it becomes that
						// index's residue.
						residues[index] = futureVariable;
						if (!filter(futureVariable, index, pivot)) 
							return false;
					}
				} 
				pt.getPropagationSet().updateAfterEffectiveRevisionOf(this, futureVariable, 1);
			}
		}
		return true;
	}
	
	
	// checks that enough distinct values remain to be given to the future variables
	private boolean checkNbValues() {
		// Pigeonhole test. With 4 variables, 1 of them past, and future domains {1,2},{1,2},{2},
		// only 2 distinct values remain; 1 + 2 < 4, so the test fails.
		int nbPastVariables = variableManager.getNbPastVariables();
		if (set != null) {
			set.clear();
			for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
				Domain futureDomain = futureVariable.getDomain();
				Elements futureElements = futureDomain.getElements();
				for (int index = futureElements.getFirstPresent(); index != -1; index = futureElements.getNextPresent(index))
					set.add(futureDomain.toValue(index));
				if (nbPastVariables + set.size() >= involvedVariables.length)
					return true;
			}
			if (nbPastVariables + set.size() >= involvedVariables.length)
				return true;
			return false;
		}
		else {
			for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				Variable residueVariable = residues[index];
				Domain residueDomain = residueVariable.getDomain();
				// A residue that lost the index is replaced by the first future variable still
				// holding it. If none holds it, the index is removed at the current depth, so
				// backtracking restores it.
				if (!residueDomain.hasIndex(index)) {
					boolean found = false;
					for (Variable futureVariable = getFirstFutureVariable(); !found && futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
						if (futureVariable.getDomain().hasIndex(index)) {
							found = true;
							residues[index] = futureVariable;
							break;
						}
					}
					if (!found)
						elements.remove(index, problem.getSolver().getCurrentDepth());
				}
			}
			if (nbPastVariables + elements.getNbPresentElements() >= involvedVariables.length)
				return true;
			return false;
		}
	}


	/****************************************************************************
	 ************************************ Filtering *****************************
	 ****************************************************************************/
	
	/**
	 * the element to be removed, if any,  is specified by (element, removeElement).
	 * removeElement == true --> the specified element needs to be removed
	 * 
	 * @return
	 * 		false if an inconsistency is detected
	 */
	protected boolean makeFilteringFrom(int element, boolean removeElement) {

		ForwardPropagationTechnique pt = (ForwardPropagationTechnique) problem.getSolver().getCurrentPropagationTechnique();

		for (Variable futureVariable = getFirstFutureVariable(); futureVariable != null; futureVariable = getNextFutureVariableAfter(futureVariable)) {
			Domain futureDomain = futureVariable.getDomain();

			if (removeElement) {
				int futureIndex = (set != null) ? futureDomain.toIndex(element) : element;
				if (futureIndex >= 0 && futureDomain.hasIndex(futureIndex)) {
					futureDomain.removeElementAt(futureIndex, this);
					if (futureDomain.getCurrentSize() == 0) {  // we have a failure
						pt.incrementNbFailuresOf(this, futureVariable, 1);
						return false;
					}
					pt.getPropagationSet().updateAfterEffectiveRevisionOf(this, futureVariable, 1);
				}
			}
			
			// Any domain of size one is propagated, whether this call reduced it or it was already
			// a singleton, with the variable itself as pivot.
			if (futureDomain.getCurrentSize() == 1) {   // we have to propagate singleton (all constraints must be considered)
				if (set != null) {
					if (!filter(futureVariable, futureDomain.getUniqueValue(), futureVariable)) 
						return false;
				}
				else {
					int futureIndex = futureDomain.getUniqueIndex();
					residues[futureIndex] = futureVariable;
					if (!filter(futureVariable, futureIndex, futureVariable)) 
						return false;
				}
			} 
		}
		return checkNbValues();
	}

	
	@Override
	public boolean isConsistent() {
		return makeFilteringFrom(-1, false);  // the specified element need not be removed (-1)
	}	

	
	@Override
	public boolean isConsistent(Variable variable) {
		if (variable.isAssigned())
		{
			if (residues != null) {
				int index = variable.getDomain().getUniqueIndex();
				residues[index] = variable;
				// The assigned index leaves the stack at the current depth, to be restored on
				// backtracking, before it is removed from the future domains.
				elements.remove(index, problem.getSolver().getCurrentDepth());
				return makeFilteringFrom(index, true);
			}
			return makeFilteringFrom(variable.getDomain().getUniqueValue(), true);
		}
		else return makeFilteringFrom(-1, false);
	}


	/****************************************************************************
	 ************************************ Building ******************************
	 ****************************************************************************/

	
	public AllDifferent(Problem pb, Variable[] scope) {
		super(pb, scope);
		if (oldMode || !areSimilarDomains()) {
			set = new HashSet<Integer>();
		}
		else {
			// Arrays are sized from the first variable's domain, and every residue starts as that
			// variable, so checkNbValues never reads a null entry.
			int nbValues = scope[0].getDomain().getMaximumSize();
			residues = new Variable[nbValues];
			Arrays.fill(residues, scope[0]);
			elements = new StackElements(nbValues);
		}
	}
}
