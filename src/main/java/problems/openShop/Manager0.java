/*
 * Links each variable of the concrete open-shop problem (index 0) to the same-index variable of
 * the abstract problem (index 1) through an approximation relation. Indices below
 * nbJobs*nbOperations are start-time variables and the rest are machine variables. The abstraction
 * mode read from the abstract problem chooses the relation kind for each group.
 */
package problems.openShop;

import norvetix.abstraction.AbstractionManager;
import norvetix.abstraction.ApproximationRelation;
import norvetix.abstraction.Concretizator;
import norvetix.abstraction.SimpleApproximationRelation;
import norvetix.abstraction.TrivialApproximationRelation;
import norvetix.problem.domains.Domain;

public class Manager0 extends AbstractionManager {

	class Relation extends ApproximationRelation {

		Relation(AbstractionManager manager, Domain concreteDomain, Domain abstractDomain) {
			super(manager, concreteDomain, abstractDomain);
		}

		@Override
		protected void concretize(Concretizator domainConcretization) {
			// Requires the abstract domain to hold a single value; every concrete value from that
			// value's min to its max, inclusive, is marked present.
			int abstractValue = getAbstractDomain(0).getUniqueValue();
			int min = ((Problem1)Manager0.this.getAbstractProblem()).getMinOf(abstractValue);
			int max = ((Problem1)Manager0.this.getAbstractProblem()).getMaxOf(abstractValue);
			for(int i=min;i<=max;i++)
				domainConcretization.setElementTo(i, true);
		}
		
	}
	
	private void addRelationOnOperationVariables(Domain concreteDomain, Domain abstractDomain, int abstractionMode) {
		// In mode 1 start times get a trivial relation; any other mode uses the interval Relation
		// above.
		if(abstractionMode == 1) addApproximationRelation(new TrivialApproximationRelation(this,concreteDomain, abstractDomain));
		else addApproximationRelation(new Relation(this,concreteDomain, abstractDomain));
	}

	private void addRelationOnMachineVariables(Domain concreteDomain, Domain abstractDomain, int abstractionMode) {
		// In mode 0 machine variables get a trivial relation; otherwise they are tied through the
		// abstract problem's uses.
		if(abstractionMode == 0) addApproximationRelation(new TrivialApproximationRelation(this,concreteDomain, abstractDomain));
		else addApproximationRelation(new SimpleApproximationRelation(this,concreteDomain,abstractDomain, ((Problem1)getResolution().getProblem(1)).getUses() ));  
	}
	
	@Override
	protected void addApproximationRelations() {
		int limit = ((Problem0)getResolution().getProblem(0)).getNbJobs()*((Problem0)getResolution().getProblem(0)).getNbOperations();
		int abstractionMode = ((Problem1)getResolution().getProblem(1)).getAbstractionMode();
		
		int nbVariables = getResolution().getProblem(0).getNbVariables();
		assert nbVariables == getResolution().getProblem(0).getNbVariables();
		for(int i=0;i<nbVariables;i++) {
			Domain concreteDomain = getConcreteProblem().getVariable(i).getDomain();
			Domain abstractDomain = getAbstractProblem().getVariable(i).getDomain();
			
			if(i < limit) addRelationOnOperationVariables(concreteDomain, abstractDomain, abstractionMode);
			else addRelationOnMachineVariables(concreteDomain, abstractDomain, abstractionMode);
		}
	}
	

}
