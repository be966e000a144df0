/*
 * Builds the concrete selection problem, with one 0/1 variable per object; the selected objects
 * are those set to 1. One seeded Random generates, in turn, the categories, the incompatibilities
 * and the bounds, and Problem1 and Manager0 read these same objects again. Constraints forbid
 * selecting both objects of an incompatible pair and bound the selected count in each category.
 * From version 2 and 3 they also cap unions of two and three categories. When there are no
 * abstraction levels, they fix a weighted total of the selection.
 */
package problems.selection;

import norvetix.constraints.binary.BinaryConstraint;
import norvetix.constraints.global.AllSumBetween;
import norvetix.constraints.global.AllSumEqualTo;
import norvetix.constraints.global.AllSumLessThan;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.tools.Categories;
import norvetix.tools.IEvaluator;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.util.Random;

public class Problem0 extends Problem {

	Parameters p;
	
	Categories categories;
	
	Incompatibilities incompatibilities;
	
	Bounds bounds;

	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = p = new Parameters(numInstance);
		
		// The same generator is consumed by the three constructors in this order, so reordering
		// them changes the instance produced for a given seed.
		Random random = new Random(p.seed);
		categories = new Categories(p.nbObjects, p.nbCategories, p.nbSharings, random);
		incompatibilities = new Incompatibilities(p.nbObjects, p.nbIncompatibilities, random);
		bounds = new Bounds(categories, incompatibilities, random);
	}
	
	class Parameters implements IParameters {

		/**
		 * Field initialisers run in declaration order, so later ranges can use the nbObjects and
		 * nbCategories values read just above.
		 */
		int nbObjects = ArgumentsManager.getIntParameter("nbObjects", "Nb of objects : ", 3, 1000);
		int nbCategories = ArgumentsManager.getIntParameter("nbMachineCategories", "Nb of categories : ", 2, 1000);
		int nbSharings = ArgumentsManager.getIntParameter("nbSharings", "Nb of sharings : ", 0, nbObjects * (nbCategories - 1));
		int nbIncompatibilities = ArgumentsManager.getIntParameter("nbIncompatibilities", "Nb of incompatibilities : ", 0, nbObjects * (nbObjects - 1) / 2);
		int selectionSum = ArgumentsManager.getIntParameter("selectionSum", "Selection sum : ", 0, nbObjects + nbSharings);
		int version = ArgumentsManager.getIntParameter("version", "Version : ", 1, 3);
		long seed;

		Parameters(int numInstance) {
			// Adding numInstance gives each instance of a run its own seed derived from one base
			// value.
			seed = ArgumentsManager.getLongParameter("seed", "Seed : ", Long.MIN_VALUE, Long.MAX_VALUE) + numInstance;
		}
	}
	
	@Override
	public String getName() {
		return "Selection problem";
	}

	@Override
	protected void addVariables() {
		for (int i = 0; i < p.nbObjects; i++) {
			// Variables are added in object order, so variables[k] is object k; the category
			// lookups below index variables by object number.
			addVariable(new Variable(this, 0, 1));
		}
	}

	/**
	 * Filled by generate1CategoryConstraints, one entry per category in category order. The two
	 * accessors below are only usable after addConstraints has run.
	 */
	private AllSumBetween [] categoryConstraints;
	
	public AllSumBetween getCategoryConstraint(int i) {
		return categoryConstraints[i];
	}
	
	/**
	 * Matches only the same Variable objects in the same order. A constraint over the same
	 * variables listed differently is not found, and null is returned when nothing matches.
	 */
	public AllSumBetween searchCategoryConstraintWith(Variable [] vars1) {
		for (int i = 0; i < categoryConstraints.length; i++) {
			Variable [] vars2 = categoryConstraints[i].getInvolvedVariables();
			if (vars1.length == vars2.length) {
				boolean equal = true;
				for (int j = 0; equal && j < vars1.length; j++)
					if (vars1[j] != vars2[j]) equal = false;
				if (equal) return categoryConstraints[i];
			}
		}
		return null;
	}
	
	public Domain [] getDomainsOfStrictCategory(int sc) {
		int [] objects = categories.getObjectsOfStrictCategory(sc);
		Domain [] ds = new Domain [categories.getNbObjectsOfStrictCategory(sc)];
		for (int i = 0; i < objects.length; i++)
			ds[i] = variables[objects[i]].getDomain();
		return ds;
	}
	
	public Variable [] getVariablesOfStrictCategory(int sc) {
		int [] objects = categories.getObjectsOfStrictCategory(sc);
		Variable [] vars = new Variable [categories.getNbObjectsOfStrictCategory(sc)];
		for (int i = 0; i < objects.length; i++)
			vars[i] = variables[objects[i]];
		return vars;
	}
	
	public Domain [] getDomainsOfCategory(int category) {
		int [] objects = categories.getObjectsOfCategory(category);
		Domain [] ds = new Domain [categories.getNbObjectsOfCategory(category)];
		for (int i = 0; i < objects.length; i++)
			ds[i] = variables[objects[i]].getDomain();
		return ds;
	}

	private Variable [] getVariablesOfCategories(int category1, int category2, int category3) {
		boolean [][] isObjectInCategory = categories.getIsObjectInCategory();
		// The array is sized by the count from categories, and the loop writes each object at most
		// once even if it lies in several of the three categories. Both must therefore agree on
		// the size of the union.
		Variable [] vars = new Variable[categories.getNbObjectsOfCategories(category1, category2, category3)];
		int cpt = 0;
		for (int i = 0; i < categories.getNbObjects(); i++)
			if (isObjectInCategory[i][category1] || isObjectInCategory[i][category2] || isObjectInCategory[i][category3]) vars[cpt++] = variables[i];
		return vars;
	}
	
	private void generate3CategoriesConstraints() {
		Bounds.For3Categories [] boundsOf3Categories = bounds.getBoundsOf3Categories();
		for (int i = 0; i < boundsOf3Categories.length; i++) {
			int c1 = boundsOf3Categories[i].getCategory1();
			int c2 = boundsOf3Categories[i].getCategory2();
			int c3 = boundsOf3Categories[i].getCategory3();
			int max = boundsOf3Categories[i].getMax();
			// Each bound caps how many objects from the union of three categories may be selected.
			addConstraint(new AllSumLessThan(this, getVariablesOfCategories(c1, c2, c3), max));
		}
	}
	
	private Variable [] getVariablesOfCategories(int category1, int category2) {
		boolean [][] isObjectInCategory = categories.getIsObjectInCategory();
		Variable [] vars = new Variable[categories.getNbObjectsOfCategories(category1, category2)];
		int cpt = 0;
		for (int i = 0; i < categories.getNbObjects(); i++)
			if (isObjectInCategory[i][category1] || isObjectInCategory[i][category2]) vars[cpt++] = variables[i];
		return vars;
	}

	private void generate2CategoriesConstraints() {
		Bounds.For2Categories [] boundsOf2Categories = bounds.getBoundsOf2Categories();
		for (int i = 0; i < boundsOf2Categories.length; i++) {
			int c1 = boundsOf2Categories[i].getCategory1();
			int c2 = boundsOf2Categories[i].getCategory2();
			int max = boundsOf2Categories[i].getMax();
			addConstraint(new AllSumLessThan(this, getVariablesOfCategories(c1, c2), max));
		}
	}
	
	public Variable [] getVariablesOfCategory(int category) {
		int [] objects = categories.getObjectsOfCategory(category);
		Variable [] vars = new Variable [categories.getNbObjectsOfCategory(category)];
		for (int i = 0; i < objects.length; i++)
			vars[i] = variables[objects[i]];
		return vars;
	}

	private void generate1CategoryConstraints() {
		Bounds.For1Category [] boundsOf1Category = bounds.getBoundsOf1Category();
		categoryConstraints = new AllSumBetween[categories.getNbCategories()];
		for (int i = 0; i < categories.getNbCategories(); i++) {
			int min = boundsOf1Category[i].getMin();
			int max = boundsOf1Category[i].getMax();
			addConstraint(categoryConstraints[i] = new AllSumBetween(this, getVariablesOfCategory(i), min, max));
		}
	}
	
	class IncompatibilityConstraint extends BinaryConstraint {

		public IncompatibilityConstraint(Problem problem, Variable var1, Variable var2) {
			super(problem, new Variable [] {var1, var2});
		}
		
		public boolean checkRealValues(int [] tuple) {
			// Rejects only the tuple (1, 1); the other three value pairs are allowed.
			if ((tuple[0] == 1) && (tuple[1] == 1)) return false;
			return true;
		}
		
	}
	
	@Override
	protected void addConstraints() {
		// Pairs are visited with i < j, so one binary constraint is posted per incompatible pair.
		for (int i = 0; i < variables.length-1; i++) {
			for (int j = i+1; j < variables.length; j++) {
				if (!incompatibilities.isCompatible(i, j)) {
					addConstraint(new IncompatibilityConstraint(this, variables[i], variables[j]));
				}
			}
		}
		// With abstraction levels the total is not posted here; Problem1 posts one over its own
		// variables instead.
		if (resolution.getNbAbstractionLevels() == 0) {
			AllSumEqualTo c = new AllSumEqualTo(this, variables, p.selectionSum);
			// A selected object weighs the number of categories it belongs to, so selectionSum
			// counts category memberships. For example, picking one object in two categories and
			// one in a single category sums to 3.
			c.setEvaluator(new IEvaluator() {
				@Override
				public int evaluate(Variable variable, int index) {
					// The evaluator receives a domain index, hence the conversion to the actual
					// 0/1 value.
					int value = variable.getDomain().toValue(index);
					if (value == 0) return 0;
					else {
						assert(value == 1);
						return categories.getCategoriesOfObject(variable.getId()).length;					
					}
				}
			});
			addConstraint(c);
		}
		generate1CategoryConstraints();
		// Versions are cumulative: version 2 adds caps on pairs of categories, and version 3 adds
		// caps on triples on top of those.
		if (p.version >= 2)
			generate2CategoriesConstraints();
		if (p.version >= 3)
			generate3CategoriesConstraints();
	}

}
