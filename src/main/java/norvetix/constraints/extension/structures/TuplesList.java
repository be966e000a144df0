/*
 * Holds a constraint's table as rows of domain indexes, with a flag telling whether the rows list
 * allowed or forbidden tuples. setSupports copies the incoming rows, converting values to indexes
 * unless the constraint reports index-value similarity, and then sorts them. checkIndexes depends
 * on that sort for its binary search. getStringListOfTuples maps indexes back to values for
 * display.
 */
package norvetix.constraints.extension.structures;

import norvetix.constraints.Constraint;
import norvetix.exceptions.MissingImplementationException;
import norvetix.instance.Toolkit;
import norvetix.problem.domains.Domain;

import java.util.Arrays;

public class TuplesList extends ExtensionStructure {

	/****************************************************************************
	 ********************************** Structures ******************************
	 ****************************************************************************/
	
	protected int[][] tuples;
	public int[][] getTuples() {
		return tuples;
	}
	public int[] getTuple(int i) {
		return tuples[i];
	}
	
	protected boolean supportOriented;
	public boolean getSupportOriented() {
		return supportOriented;
	}

	/****************************************************************************
	 ******************************** Controlling *******************************
	 ****************************************************************************/
	
	@Override
	public void setSupports(int[][] tuples, boolean supportOriented) {
		Constraint constraint = getFirstAssociatedConstraint();
		// An empty table is kept as given, without a copy; any other table must have rows as long
		// as its first row.
		if (tuples.length == 0) this.tuples = tuples;
		else {
			if (constraint.getIndexValueSimilarity()) {
				this.tuples = new int[tuples.length][tuples[0].length];
				for (int i = 0; i < tuples.length; i++)
					for (int j = 0; j < tuples[i].length; j++)
						this.tuples[i][j] = tuples[i][j];
			}
			else {
				this.tuples = new int[tuples.length][tuples[0].length];
				// Works column by column, so each variable's domain is fetched once and converts
				// that column's values to indexes.
				for (int j = 0; j < tuples[0].length; j++) {
					Domain domain = constraint.getInvolvedVariable(j).getDomain();
					for (int i = 0; i < tuples.length; i++)
						this.tuples[i][j] = domain.toIndex(tuples[i][j]);
				}
			}
		}
		this.supportOriented = supportOriented;
		// checkIndexes runs binarySearch with this same comparator, and that search is only
		// correct on an array sorted by it.
		Arrays.sort(this.tuples, Toolkit.lexicographicComparator);
	}


	/****************************************************************************
	 ********************************** Building ********************************
	 ****************************************************************************/

	public TuplesList(Constraint cons) {
		super(cons);
	}
	
	public TuplesList(TuplesList t, Constraint cons) {
		this(cons);
		// Each row is cloned, so the two structures share no row arrays.
		tuples = new int[t.tuples.length][];
		for (int i = 0; i < tuples.length; i++)
			tuples[i] = t.tuples[i].clone();
		supportOriented = t.supportOriented;
	}

	
	/****************************************************************************
	 ******************************* Heart of the class *************************
	 ****************************************************************************/

	@Override
	public boolean checkIndexes(int[] indexes) {
		// A tuple is satisfied when its presence matches the flag. Found in a support table gives
		// true == true, found in a conflict table gives true == false, and absent from a conflict
		// table gives false == false, which is satisfied.
		if (Arrays.binarySearch(tuples, indexes, Toolkit.lexicographicComparator) >= 0 == supportOriented)
			return true;
		return false;
	}


	/****************************************************************************
	 ********************************** Miscellaneous ***************************
	 ****************************************************************************/
	
	@Override
	public boolean removeTuple(int[] tuple) {
		throw new MissingImplementationException();
	}
	
	/**
	 * Writes values separated by spaces and tuples joined by |, then a closing | and the kind with
	 * the count. Index rows for values (1 2) and (2 1) in a support table give 1 2|2 1|#supports2,
	 * and an empty table gives |#supports0 or |#conflicts0.
	 */
	public String getStringListOfTuples() {
		Constraint constraint = getFirstAssociatedConstraint();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tuples.length; i++) {
			if (i != 0)	sb.append("|");
			for (int j = 0; j < tuples[i].length-1; j++) {
				Domain domain = constraint.getInvolvedVariable(j).getDomain();
				sb.append(domain.toValue(tuples[i][j]));
				sb.append(" ");
			}
			Domain domain = constraint.getInvolvedVariable(tuples[i].length-1).getDomain();
			sb.append(domain.toValue(tuples[i][tuples[i].length-1]));
		}
		sb.append("|");
		return sb.append("#"+(supportOriented?"supports":"conflicts")+tuples.length).toString();
	}
}
