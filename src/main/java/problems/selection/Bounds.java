package problems.selection;

import norvetix.tools.Categories;

import java.util.Random;

/**
 * The random bounds of a selection instance: the least and the most objects selected in each category, and the
 * most objects selected in the union of each pair and of each triple of categories. No bound exceeds the number of
 * objects of its categories that can be selected together, as found by
 * {@link Incompatibilities#computeMaximumOfCompatibleElementsIn(int[])}.
 */
class Bounds {

	static class For1Category {
		private final int min, max;

		For1Category(int min, int max) {
			this.min = min;
			this.max = max;
		}

		int getMin() {
			return min;
		}

		int getMax() {
			return max;
		}
	}

	static class For2Categories {
		private final int category1, category2, max;

		For2Categories(int category1, int category2, int max) {
			this.category1 = category1;
			this.category2 = category2;
			this.max = max;
		}

		int getCategory1() {
			return category1;
		}

		int getCategory2() {
			return category2;
		}

		int getMax() {
			return max;
		}
	}

	static class For3Categories {
		private final int category1, category2, category3, max;

		For3Categories(int category1, int category2, int category3, int max) {
			this.category1 = category1;
			this.category2 = category2;
			this.category3 = category3;
			this.max = max;
		}

		int getCategory1() {
			return category1;
		}

		int getCategory2() {
			return category2;
		}

		int getCategory3() {
			return category3;
		}

		int getMax() {
			return max;
		}
	}

	private final Categories categories;

	private final Incompatibilities incompatibilities;

	private final Random random;

	private final For1Category[] boundsOf1Category;

	private For2Categories[] boundsOf2Categories;

	private For3Categories[] boundsOf3Categories;

	/**
	 * Draws the bounds of the categories from the generator: for a category whose compatible objects number n, min
	 * is uniform in [0, n] and max in [min, n]. The bounds of the pairs and of the triples are drawn next, from the
	 * same generator, when first asked: the pairs first, then the triples.
	 */
	Bounds(Categories categories, Incompatibilities incompatibilities, Random random) {
		this.categories = categories;
		this.incompatibilities = incompatibilities;
		this.random = random;
		boundsOf1Category = new For1Category[categories.getNbCategories()];
		for (int c = 0; c < boundsOf1Category.length; c++) {
			int n = incompatibilities.computeMaximumOfCompatibleElementsIn(categories.getObjectsOfCategory(c));
			int min = random.nextInt(n + 1);
			boundsOf1Category[c] = new For1Category(min, drawMax(min, n));
		}
	}

	/**
	 * Returns a number drawn uniformly in [min, n].
	 */
	private int drawMax(int min, int n) {
		return min + random.nextInt(n - min + 1);
	}

	For1Category[] getBoundsOf1Category() {
		return boundsOf1Category;
	}

	/**
	 * Returns the bounds of the pairs (c1 &lt; c2) of categories, drawn as the max of a category, n being the number
	 * of compatible objects of the union.
	 */
	For2Categories[] getBoundsOf2Categories() {
		if (boundsOf2Categories == null) {
			int nbCategories = categories.getNbCategories(), k = 0;
			boundsOf2Categories = new For2Categories[nbCategories * (nbCategories - 1) / 2];
			for (int c1 = 0; c1 < nbCategories; c1++)
				for (int c2 = c1 + 1; c2 < nbCategories; c2++) {
					int n = incompatibilities.computeMaximumOfCompatibleElementsIn(categories.getObjectsOfCategory(c1), categories.getObjectsOfCategory(c2));
					boundsOf2Categories[k++] = new For2Categories(c1, c2, drawMax(random.nextInt(n + 1), n));
				}
		}
		return boundsOf2Categories;
	}

	/**
	 * Returns the bounds of the triples (c1 &lt; c2 &lt; c3) of categories, drawn as those of the pairs, which are
	 * drawn before.
	 */
	For3Categories[] getBoundsOf3Categories() {
		if (boundsOf3Categories == null) {
			getBoundsOf2Categories();
			int nbCategories = categories.getNbCategories(), k = 0;
			boundsOf3Categories = new For3Categories[nbCategories * (nbCategories - 1) * (nbCategories - 2) / 6];
			for (int c1 = 0; c1 < nbCategories; c1++)
				for (int c2 = c1 + 1; c2 < nbCategories; c2++)
					for (int c3 = c2 + 1; c3 < nbCategories; c3++) {
						int n = incompatibilities.computeMaximumOfCompatibleElementsIn(categories.getObjectsOfCategory(c1), categories.getObjectsOfCategory(c2),
								categories.getObjectsOfCategory(c3));
						boundsOf3Categories[k++] = new For3Categories(c1, c2, c3, drawMax(random.nextInt(n + 1), n));
					}
		}
		return boundsOf3Categories;
	}
}
