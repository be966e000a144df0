package problems.selection;

import norvetix.abstraction.AbstractionManager;
import norvetix.abstraction.ApproximationRelation;
import norvetix.abstraction.Concretizator;
import norvetix.constraints.global.AllSumBetween;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

public class Manager0 extends AbstractionManager {

	class Relation extends ApproximationRelation {
		public Relation(AbstractionManager manager, Domain [] domains, Domain domain) {
			super(manager, domains, domain);
		}
		/**
		 * An abstract count of 0 maps to 0 on each concrete variable; any positive count maps to
		 * 1.
		 */
		public void concretize(Concretizator domainConcretization) {
			domainConcretization.setElementTo((abstractDomains[0].getUniqueValue() == 0) ? 0 : 1, true);
		}
		/**
		 * Concretization applies only when every concrete variable takes the same value: a single
		 * domain, a count of 0 (none selected) or a count equal to the number of domains (all
		 * selected). Other counts are left to the guiding constraint.
		 */
		public boolean canApplyConcretizationTo(Domain concreteDomain) {
			if (concreteDomains.length == 1) return true;
			else {
				if ((abstractDomains[0].getUniqueValue() == 0) || (abstractDomains[0].getUniqueValue() == concreteDomains.length)) return true;
				else return false;
			}
		}
		/**
		 * Pins the concrete sum to exactly the abstract count.
		 */
		public void updateGuidingConstraint() {
			int abstractValue = abstractDomains[0].getUniqueValue();
			((AllSumBetween) guidingConstraint).setMin(abstractValue);
			((AllSumBetween) guidingConstraint).setMax(abstractValue);
		}
	}
	
	@Override
	protected void addApproximationRelations() {
		Problem0 concreteProblem = (Problem0) getResolution().getProblem(0);
		Problem1 abstractProblem = (Problem1) getResolution().getProblem(1);
		boolean reformulation = abstractProblem.p.reformulation;
		for (int i = 0; i < abstractProblem.getNbVariables(); i++) { // there is a one-to-one mapping between variables (representing (strict) categories) of the abstract problem and (strict) categories of the concrete problem
			Domain [] domains = (reformulation) ? concreteProblem.getDomainsOfStrictCategory(i) : concreteProblem.getDomainsOfCategory(i);
			Relation relation = new Relation(this, domains, abstractProblem.getVariable(i).getDomain()); // since there is a one-to-one mapping and we consider one value for each concrete domain, an empty selection will be transformed in an empty one, and a total selection in a total one
			if (domains.length > 1) { // if there is only one concrete domain, there is no guiding constraint; otherwise:
				if (reformulation) {
					Variable [] vars = concreteProblem.getVariablesOfStrictCategory(i);
					// Reuses a category constraint only if it has the same variables in the same
					// order. Otherwise a new one is created with bounds 0..0, which
					// updateGuidingConstraint overwrites.
					AllSumBetween c = concreteProblem.searchCategoryConstraintWith(vars);
					if (c == null) {
						c = new AllSumBetween(concreteProblem, vars, 0, 0);
						concreteProblem.addConstraint(c);
					}
					relation.setGuidingConstraint(c);					
				}
				else relation.setGuidingConstraint(concreteProblem.getCategoryConstraint(i));
			}
			addApproximationRelation(relation);
		}
	}
}
