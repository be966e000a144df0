package norvetix.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A random distribution of objects among categories. Each object belongs to one category drawn at random, then
 * nbSharings other memberships (object, category), distinct and drawn at random, make some objects shared by
 * several categories. A strict category is a set of the objects that belong to exactly the same categories: each
 * object belongs to one strict category, and a strict category is included in each of its categories. Strict
 * categories are numbered in the order of their first object.
 */
public class Categories {

	private final int nbObjects, nbCategories;

	/** isObjectInCategory[object][category]. */
	private final boolean[][] isObjectInCategory;

	private final int[][] objectsOfCategory, categoriesOfObject;

	private final int[][] objectsOfStrictCategory, categoriesOfStrictCategory, strictCategoriesOfCategory;

	/** isStrictCategoryInCategory[strictCategory][category]. */
	private final boolean[][] isStrictCategoryInCategory;

	/**
	 * Builds the categories from the generator. The number of sharings is limited to the number of memberships
	 * that objects do not have yet, nbObjects * (nbCategories - 1).
	 */
	public Categories(int nbObjects, int nbCategories, int nbSharings, Random random) {
		this.nbObjects = nbObjects;
		this.nbCategories = nbCategories;
		isObjectInCategory = new boolean[nbObjects][nbCategories];
		for (int i = 0; i < nbObjects; i++)
			isObjectInCategory[i][random.nextInt(nbCategories)] = true;
		int nbMissingSharings = Math.min(nbSharings, nbObjects * (nbCategories - 1));
		while (nbMissingSharings > 0) {
			int object = random.nextInt(nbObjects), category = random.nextInt(nbCategories);
			if (!isObjectInCategory[object][category]) {
				isObjectInCategory[object][category] = true;
				nbMissingSharings--;
			}
		}
		categoriesOfObject = new int[nbObjects][];
		for (int i = 0; i < nbObjects; i++)
			categoriesOfObject[i] = trueIndexesOf(isObjectInCategory[i]);
		objectsOfCategory = new int[nbCategories][];
		for (int j = 0; j < nbCategories; j++)
			objectsOfCategory[j] = trueIndexesOf(column(isObjectInCategory, j));

		List<boolean[]> memberships = new ArrayList<boolean[]>();
		List<List<Integer>> objects = new ArrayList<List<Integer>>();
		for (int i = 0; i < nbObjects; i++) {
			int strictCategory = 0;
			while (strictCategory < memberships.size() && !Arrays.equals(memberships.get(strictCategory), isObjectInCategory[i]))
				strictCategory++;
			if (strictCategory == memberships.size()) {
				memberships.add(isObjectInCategory[i]);
				objects.add(new ArrayList<Integer>());
			}
			objects.get(strictCategory).add(i);
		}
		isStrictCategoryInCategory = memberships.toArray(new boolean[0][]);
		objectsOfStrictCategory = new int[objects.size()][];
		categoriesOfStrictCategory = new int[objects.size()][];
		for (int k = 0; k < objects.size(); k++) {
			objectsOfStrictCategory[k] = objects.get(k).stream().mapToInt(Integer::intValue).toArray();
			categoriesOfStrictCategory[k] = trueIndexesOf(isStrictCategoryInCategory[k]);
		}
		strictCategoriesOfCategory = new int[nbCategories][];
		for (int j = 0; j < nbCategories; j++)
			strictCategoriesOfCategory[j] = trueIndexesOf(column(isStrictCategoryInCategory, j));
	}

	private static boolean[] column(boolean[][] matrix, int j) {
		boolean[] t = new boolean[matrix.length];
		for (int i = 0; i < t.length; i++)
			t[i] = matrix[i][j];
		return t;
	}

	private static int[] trueIndexesOf(boolean[] t) {
		int[] indexes = new int[t.length];
		int nb = 0;
		for (int i = 0; i < t.length; i++)
			if (t[i])
				indexes[nb++] = i;
		return Arrays.copyOf(indexes, nb);
	}

	/**
	 * Returns the number of rows of the matrix that are true in one of the given columns (all of them when
	 * intersection is true).
	 */
	private static int count(boolean[][] matrix, boolean intersection, int... columns) {
		int nb = 0;
		for (boolean[] row : matrix) {
			boolean in = intersection;
			for (int column : columns)
				in = intersection ? in && row[column] : in || row[column];
			if (in)
				nb++;
		}
		return nb;
	}

	public int getNbObjects() {
		return nbObjects;
	}

	public int getNbCategories() {
		return nbCategories;
	}

	public int getNbStrictCategories() {
		return objectsOfStrictCategory.length;
	}

	public boolean[][] getIsObjectInCategory() {
		return isObjectInCategory;
	}

	public boolean[][] getIsStrictCategoryInCategory() {
		return isStrictCategoryInCategory;
	}

	public int[] getObjectsOfCategory(int category) {
		return objectsOfCategory[category];
	}

	public int getNbObjectsOfCategory(int category) {
		return objectsOfCategory[category].length;
	}

	public int[] getCategoriesOfObject(int object) {
		return categoriesOfObject[object];
	}

	public int[] getObjectsOfStrictCategory(int strictCategory) {
		return objectsOfStrictCategory[strictCategory];
	}

	public int getNbObjectsOfStrictCategory(int strictCategory) {
		return objectsOfStrictCategory[strictCategory].length;
	}

	public int[] getCategoriesOfStrictCategory(int strictCategory) {
		return categoriesOfStrictCategory[strictCategory];
	}

	public int[] getStrictCategoriesOfCategory(int category) {
		return strictCategoriesOfCategory[category];
	}

	public int getNbStrictCategoriesOfCategory(int category) {
		return strictCategoriesOfCategory[category].length;
	}

	/**
	 * Returns the number of objects in the union of the two categories.
	 */
	public int getNbObjectsOfCategories(int category1, int category2) {
		return count(isObjectInCategory, false, category1, category2);
	}

	/**
	 * Returns the number of objects in the union of the three categories.
	 */
	public int getNbObjectsOfCategories(int category1, int category2, int category3) {
		return count(isObjectInCategory, false, category1, category2, category3);
	}

	/**
	 * Returns the number of strict categories included in the union of the two categories.
	 */
	public int getNbStrictCategoriesOfCategories(int category1, int category2) {
		return count(isStrictCategoryInCategory, false, category1, category2);
	}

	/**
	 * Returns the number of strict categories included in the union of the three categories.
	 */
	public int getNbStrictCategoriesOfCategories(int category1, int category2, int category3) {
		return count(isStrictCategoryInCategory, false, category1, category2, category3);
	}

	/**
	 * Returns the number of objects in the intersection of the two categories.
	 */
	public int getNbObjectsSharedByCategories(int category1, int category2) {
		return count(isObjectInCategory, true, category1, category2);
	}

	/**
	 * Returns the number of objects in the intersection of the three categories.
	 */
	public int getNbObjectsSharedByCategories(int category1, int category2, int category3) {
		return count(isObjectInCategory, true, category1, category2, category3);
	}
}
