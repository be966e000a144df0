/*
 * Models a magic square as a constraint problem. The order² cells are stored row-major, each built
 * with bounds 1 and order². Every row, column and both diagonals must sum to the magic constant,
 * and all cells must differ. addVariables must run before addConstraints, since the latter reads
 * cells back by index. The global flag picks between intension predicates (sum expressions and
 * pairwise inequalities) and the WeightedSumEQ and AllDifferent constraints, which state the same
 * conditions.
 */
package problems.magicSquare;

import norvetix.constraints.global.AllDifferent;
import norvetix.constraints.global.WeightedSumEQ;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

public class Problem0 extends Problem {
	
	class Parameters implements IParameters {
		int order = ArgumentsManager.getIntParameter("order", "Order: ",2,1000);
		
		boolean global = ArgumentsManager.getBooleanParameter("global","Globa constraints (yes/no) : ");
	}
	
	public String getName() {
		return "Magic Square";
	}


	public String getInstanceName() {
		
		return "magicSquare-"+((Parameters)parameters).order + (((Parameters)parameters).global?"_glb":"");
	}
	
	public String getDescription() {
		return "This is the magic square of order " + ((Parameters)parameters).order+".";

	}

	@Override
	protected void setParametersOfInstance(int numInstance) {
		// The instance number is added to the requested order, so instance k of a run with order 3
		// has order 3+k.
		parameters = new Parameters();
		((Parameters)parameters).order += numInstance;
		
	}

	protected void addVariables() {
		int order = ((Parameters)parameters).order;
		for(int i=0; i< order*order; i++) {
			addVariable(new Variable(this, 1, order*order));
		}
	}
	
	/**
	 * Builds a left-nested sum of the variables and compares it to limit; three variables give
	 * add(add(x0,x1),x2) eq limit. It reads indices 0 and 1 unconditionally, so it needs at least
	 * two variables.
	 */
	private String buildPredicate(Variable[] involvedVariables, int limit) {
		String predicate = PredicateTokens.add(involvedVariables[0], involvedVariables[1]);
		for(int i = 2; i < involvedVariables.length; ++i)
			predicate = PredicateTokens.add(predicate, involvedVariables[i]);
		predicate = PredicateTokens.eq(predicate, limit + "");
		return predicate;
	}
	
	protected void addConstraints() {
		int order = ((Parameters)parameters).order;
		boolean global = ((Parameters)parameters).global;
		// Magic constant n(n²+1)/2: for order 3 this is 3*10/2 = 15, the sum every row, column and
		// diagonal must reach.
		int limit = (order*(order*order+1))/2;
		
		System.out.println("limit = " + limit);
		// ligne
		for(int i = 0; i < order; ++i) {
			Variable[] involvedVariables = new Variable[order];
			for(int j=0;j<involvedVariables.length;j++)
				involvedVariables[j] = getVariable(i*order + j);
			if(!global)
				addConstraint(new IntensionConstraint(this, involvedVariables, buildPredicate(involvedVariables, limit)));
			else addConstraint(new WeightedSumEQ(this, involvedVariables, Toolkit.buildArrayWithOnlyValue(involvedVariables.length, 1), limit));
		}
		// column
		for(int i = 0; i < order; ++i) {
			Variable[] involvedVariables = new Variable[order];
			for(int j=0;j<involvedVariables.length;j++)
				involvedVariables[j] = getVariable(i + j*order);
			if(!global)
				addConstraint(new IntensionConstraint(this, involvedVariables, buildPredicate(involvedVariables, limit)));
			else addConstraint(new WeightedSumEQ(this, involvedVariables, Toolkit.buildArrayWithOnlyValue(involvedVariables.length, 1), limit));
		}
		
		// main diagonal
		{
			Variable[] involvedVariables = new Variable[order];
			for(int j=0;j<involvedVariables.length;j++)
				involvedVariables[j] = getVariable(j + j*order);
			if(!global)
				addConstraint(new IntensionConstraint(this, involvedVariables, buildPredicate(involvedVariables, limit)));
			else addConstraint(new WeightedSumEQ(this, involvedVariables, Toolkit.buildArrayWithOnlyValue(involvedVariables.length, 1), limit));
		}
		// anti-diagonal
		{
			Variable[] involvedVariables = new Variable[order];
			for(int j=0;j<involvedVariables.length;j++)
				involvedVariables[j] = getVariable(order-1-j + j*order);
			if(!global)
				addConstraint(new IntensionConstraint(this, involvedVariables, buildPredicate(involvedVariables, limit)));
			else addConstraint(new WeightedSumEQ(this, involvedVariables, Toolkit.buildArrayWithOnlyValue(involvedVariables.length, 1), limit));
		}
		
		// all different
		if(!global) {
			// The pairwise encoding adds one inequality per unordered pair of cells, n²(n²−1)/2 in
			// all, which is 36 for order 3.
			for(int i = 0; i < variables.length - 1; ++i)
				for(int j = i+1; j < variables.length; ++j)
					addConstraint(new IntensionConstraint(this, new Variable[]{
						variables[i], variables[j], 
					}, PredicateTokens.ne(variables[i], variables[j])));
			
		} else
			addConstraint(new AllDifferent(this, variables));
	}
}
