/*
 * Builds lookup tables over a table of allowed tuples stored as domain indexes. setSupports
 * accepts only allowed tuples and lets TuplesList copy, convert and sort them. It then calls
 * buildStructures, which reads that final sorted order. splits gives the rank of each tuple among
 * the tuples sharing its index at one position. positionsOfSupports gives, for each variable
 * position and value index, the ascending positions of the tuples holding that index.
 */
package norvetix.constraints.extension.structures;

import norvetix.constraints.Constraint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SupportsSTRb extends TuplesList {

	/****************************************************************************
	 ********************************** Structures ******************************
	 ****************************************************************************/
	
	private int[][] splits;
	public int[][] getSplits() {
		return splits;
	}

	protected int[][][] positionsOfSupports;
	public int[][][] getPositionsOfSupports() {
		return positionsOfSupports;
	}

	/****************************************************************************
	 ******************************** Controlling *******************************
	 ****************************************************************************/
	
	@SuppressWarnings("unchecked")
	protected void buildStructures() {
		Constraint constraint = getFirstAssociatedConstraint();
		
		// For each tuple i of T, splits[i][j] contains the position of tuple i among the tuples t' of T such that t'[j] = tuples[i][j]
		splits = (tuples.length == 0) ? new int[0][] : new int[tuples.length][tuples[0].length]; 
		// One bucket per variable position and value index; every index in a tuple must be below
		// its variable's maximum domain size or the lookup throws.
		List<Integer>[][] tmp = new List[constraint.getNbInvolvedVariables()][]; 
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = new List[constraint.getInvolvedVariable(i).getDomain().getMaximumSize()];
			for (int j = 0; j < tmp[i].length; j++) tmp[i][j] = new ArrayList<Integer>();
		}
		for (int i = 0; i < tuples.length; i++) {
			for (int j = 0; j < tuples[i].length; j++) {
				List<Integer> list = tmp[j][tuples[i][j]]; 
				// The bucket size before adding is the rank. For sorted tuples (0,1),(0,2),(1,1),
				// bucket (column 1, index 1) receives tuple 0 and then tuple 2, so splits[2][1] is
				// 1.
				splits[i][j] = list.size();
				list.add(i);
			}
		}
		
		// For each couple (i,j), positionsOfSupports[i][j] contains the indexes in T of the supports involving (i,j)
		positionsOfSupports = new int[constraint.getNbInvolvedVariables()][][]; 
		for (int i = 0; i < positionsOfSupports.length; i++) {
			positionsOfSupports[i] = new int[constraint.getInvolvedVariable(i).getDomain().getMaximumSize()][];
			for (int j = 0; j < positionsOfSupports[i].length; j++) {
				// Buckets are filled in tuple order, so each array is ascending; in the example
				// above positionsOfSupports[1][1] is {0,2}, and an index no tuple uses gets an
				// empty array.
				int[] t = new int[tmp[i][j].size()];
				Iterator<Integer> it = tmp[i][j].iterator();
				for (int k = 0; k < t.length; k++) t[k] = it.next();
				positionsOfSupports[i][j] = t;
			}
		}
	}
	
	
	@Override
	public void setSupports(int[][] tuples, boolean allowedTuples) {
		// A conflict table raises IllegalArgumentException before anything is stored.
		if (!allowedTuples)
			throw new IllegalArgumentException();
		super.setSupports(tuples, allowedTuples);
		buildStructures();
	}


	/****************************************************************************
	 ********************************** Building ********************************
	 ****************************************************************************/

	
	public SupportsSTRb(Constraint cons) {
		super(cons);
	}
	
	public SupportsSTRb(SupportsSTRb supports, Constraint cons) {
		super(supports, cons);
		throw new IllegalArgumentException();
	}
}
