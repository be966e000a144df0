/*
 * Builds the abstract selection problem over counts instead of individual objects. It reuses
 * Problem0's categories, incompatibilities and bounds, so Problem0 must be set up first. Without
 * reformulation there is one variable per category, holding how many of its objects are selected,
 * with the category bounds as its domain. With reformulation there is one variable per strict
 * category, with a domain tightened from every category containing it. Both forms fix the total
 * selection and, depending on abstractVersion, add caps on pairs and triples of categories.
 */
package problems.selection;

import norvetix.constraints.global.AllSumBetween;
import norvetix.constraints.global.AllSumEqualTo;
import norvetix.constraints.global.AllSumLessThan;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.Categories;
import norvetix.tools.IEvaluator;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

public class Problem1 extends Problem {

	Parameters p;
	
	Categories categories;
	Incompatibilities incompatibilities;
	Bounds bounds;
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = p = new Parameters(numInstance);
		// The objects are shared with Problem0, not regenerated, so both levels describe one
		// instance.
		categories = ((Problem0)getResolution().getProblem(0)).categories;
		incompatibilities = ((Problem0)getResolution().getProblem(0)).incompatibilities;
		bounds = ((Problem0)getResolution().getProblem(0)).bounds;
	}

	class Parameters implements IParameters {
		int nbObjects;
		int nbCategories;
		int nbSharings;
		int nbIncompatibilities;
		int selectionSum;
		int version;
		long seed;
		boolean reformulation;
		
		Parameters(int numInstance) {
			nbObjects = ((Problem0)getResolution().getProblem(0)).p.nbObjects;
			nbCategories = ((Problem0)getResolution().getProblem(0)).p.nbCategories;
			nbSharings = ((Problem0)getResolution().getProblem(0)).p.nbSharings;
			nbIncompatibilities = ((Problem0)getResolution().getProblem(0)).p.nbIncompatibilities;
			selectionSum = ((Problem0)getResolution().getProblem(0)).p.selectionSum;
			seed = ((Problem0)getResolution().getProblem(0)).p.seed;
			// Only the abstract version and the reformulation flag are read here. Every other
			// value is copied from Problem0 so that both levels agree.
			version = ArgumentsManager.getIntParameter("abstractVersion", "Abstract Version (1 to 3) : ", 1, 3);
			reformulation = ArgumentsManager.getIntParameter("reformulation", "Reformulation (0/1) : ", 0, 1) == 1;
		}
	}
	
	@Override
	public String getName() {
		return "Abstract selection problem";
	}

	@Override
	protected void addVariables() {
		Bounds.For1Category[] boundsOf1Category = bounds.getBoundsOf1Category();
		if (!p.reformulation) {
			// Variable i stands for category i, so later code indexes variables by category
			// number.
			for (int i = 0; i < p.nbCategories; i++) {
				int min = boundsOf1Category[i].getMin();
				int max = boundsOf1Category[i].getMax();
				addVariable(new Variable(this, min, max));
			}
		}
		else {  // reformulation
			for (int i = 0; i < categories.getNbStrictCategories(); i++) {
				int min = 0;
				// Starts from the widest range and narrows it with each category that contains
				// strict category i.
				int max = categories.getNbObjects();
				int [] cats = categories.getCategoriesOfStrictCategory(i);
				for (int j = 0; j < cats.length; j++) {
					int currentMin = boundsOf1Category[cats[j]].getMin();
					int currentMax = boundsOf1Category[cats[j]].getMax();
					// diff counts the objects of the category that lie outside this strict
					// category, and they can cover at most diff of the category minimum. Example:
					// a category of 5 objects with bounds [4, 5] and a strict category of 3
					// objects gives diff 2. This strict category then needs at least 2 objects and
					// at most min(3, 5) = 3.
					int diff = categories.getNbObjectsOfCategory(cats[j]) - categories.getNbObjectsOfStrictCategory(i);
					currentMin = (diff > currentMin) ? 0 : currentMin - diff;
					currentMax = Math.min(categories.getNbObjectsOfStrictCategory(i), currentMax);
					if (currentMin > min)
						min = currentMin;
					if (currentMax < max)
						max = currentMax;
				}
				// When the bounds cross, the domain collapses to the single value min instead of
				// an empty range.
				addVariable(new Variable(this, min, (min <= max) ? max : min));
			}
		}
	}

	/**
	 * Meaningful under reformulation, where variables are indexed by strict category.
	 */
	public Variable [] getVariablesOfCategory(int category) {
		int [] t = categories.getStrictCategoriesOfCategory(category);
		Variable [] vars = new Variable [categories.getNbStrictCategoriesOfCategory(category)];
		for (int i = 0; i < t.length; i++)
			vars[i] = variables[t[i]];
		return vars;
	}
	
	private void generate1CategoryConstraints() {
		Bounds.For1Category [] boundsOf1Category = bounds.getBoundsOf1Category();
		for (int i = 0; i < categories.getNbCategories(); i++) {
			// Categories that consist of exactly one strict category get no sum constraint here.
			if (categories.getNbStrictCategoriesOfCategory(i) != 1) {
				int min = boundsOf1Category[i].getMin();
				int max = boundsOf1Category [i].getMax();
				addConstraint(new AllSumBetween(this, getVariablesOfCategory(i), min, max));
			}
		}
	}

	private Variable [] getVariablesOfCategories(int category1, int category2) {
		boolean [][] isStrictCategoryInCategory = categories.getIsStrictCategoryInCategory();
		Variable [] vars = new Variable [categories.getNbStrictCategoriesOfCategories(category1, category2)];
		int cpt = 0;
		for (int i = 0; i < categories.getNbStrictCategories(); i++)
			if (isStrictCategoryInCategory[i][category1] || isStrictCategoryInCategory[i][category2]) vars[cpt++] = variables[i];
		return vars;
	}

	private void generate2CategoriesConstraints() {
		Bounds.For2Categories [] boundsOf2Categories = bounds.getBoundsOf2Categories();
		for (int i = 0; i < boundsOf2Categories.length; i++) {
			int c1 = boundsOf2Categories[i].getCategory1();
			int c2 = boundsOf2Categories[i].getCategory2();
			int max = boundsOf2Categories[i].getMax();
			if (!p.reformulation) {
				// Category variables overlap where categories share objects, so the shared count s
				// is passed alongside the two variables and the cap.
				int s = categories.getNbObjectsSharedByCategories(c1, c2);
				addConstraint(new Abstract2CategoriesConstraint(this, variables[c1], variables[c2], max, s));
			}
			else {
				addConstraint(new AllSumLessThan(this, getVariablesOfCategories(c1, c2), max));
			}
		}
	}

	private Variable [] getVariablesOfCategories(int category1, int category2, int category3) {
		boolean [][] isStrictCategoryInCategory = categories.getIsStrictCategoryInCategory();
		Variable [] vars = new Variable [categories.getNbStrictCategoriesOfCategories(category1, category2, category3)];
		int cpt = 0;
		for (int i = 0; i < categories.getNbStrictCategories(); i++)
			if (isStrictCategoryInCategory[i][category1] || isStrictCategoryInCategory[i][category2] || isStrictCategoryInCategory[i][category3]) vars[cpt++] = variables[i];
		return vars;
	}
	
	private void generate3CategoriesConstraints() {
		Bounds.For3Categories [] boundsOf3Categories = bounds.getBoundsOf3Categories();
		for (int i = 0; i < boundsOf3Categories.length; i++) {
			int c1 = boundsOf3Categories[i].getCategory1();
			int c2 = boundsOf3Categories[i].getCategory2();
			int c3 = boundsOf3Categories[i].getCategory3();
			int max = boundsOf3Categories[i].getMax();
			if (!p.reformulation) {
				// The pairwise and triple shared counts are passed with the three category
				// variables, as in the two-category case.
				int s12 = categories.getNbObjectsSharedByCategories(c1, c2);
				int s13 = categories.getNbObjectsSharedByCategories(c1, c3);
				int s23 = categories.getNbObjectsSharedByCategories(c2, c3);
				int s123 = categories.getNbObjectsSharedByCategories(c1, c2, c3);
				addConstraint(new Abstract3CategoriesConstraint(this, variables[c1], variables[c2], variables[c3], max, s12, s13, s23, s123));
			}
			else {
				addConstraint(new AllSumLessThan(this, getVariablesOfCategories(c1, c2, c3), max));
			}
		}
	}
	
	@Override
	protected void addConstraints() {
		// Without reformulation the variables are per-category counts, so their plain sum equals
		// Problem0's total, in which each selected object weighs its number of categories.
		AllSumEqualTo c = new AllSumEqualTo(this, variables, p.selectionSum);
		if (p.reformulation) {
			c.setEvaluator(new IEvaluator() {
				@Override
				public int evaluate(Variable variable, int value) {
					// The value is weighted by how many categories contain the strict category: a
					// value of 3 in a strict category inside two categories contributes 6.
					int weight = categories.getCategoriesOfStrictCategory(variable.getId()).length;
					return value * weight;
				}
			});
		}
		addConstraint(c);
		// Without reformulation the category bounds are already the variable domains, so no extra
		// per-category constraint is posted.
		if (p.reformulation)
			generate1CategoryConstraints();
		if (p.version >= 2)
			generate2CategoriesConstraints();
		if (p.version >= 3)
			generate3CategoriesConstraints();
	}

}
