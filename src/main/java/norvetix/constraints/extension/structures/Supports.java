package norvetix.constraints.extension.structures;

import norvetix.constraints.Constraint;

import java.util.Arrays;

/**
 * The tuples of a relation, kept as a TuplesList (tuples of indexes, sorted lexicographically), and also organized
 * by position and value index: sublists[position][index] holds, in lexicographic order, the tuples having index at
 * position.
 */
public class Supports extends TuplesList {

	/**
	 * sublists[position][index] are the tuples having index at position, in lexicographic order. There is one
	 * (possibly empty) sublist per index of the initial domain of each position.
	 */
	protected int[][][][] sublists;

	/**
	 * Builds the sublists from the sorted tuples: filtering a sorted list keeps its order.
	 */
	protected void buildStructures() {
		Constraint constraint = getFirstAssociatedConstraint();
		sublists = new int[constraint.getNbInvolvedVariables()][][][];
		for (int position = 0; position < sublists.length; position++) {
			int[] sizes = new int[constraint.getInvolvedVariable(position).getDomain().getMaximumSize()];
			for (int[] tuple : tuples)
				sizes[tuple[position]]++;
			sublists[position] = new int[sizes.length][][];
			for (int index = 0; index < sizes.length; index++) {
				sublists[position][index] = new int[sizes[index]][];
				sizes[index] = 0;
			}
			for (int[] tuple : tuples)
				sublists[position][tuple[position]][sizes[tuple[position]]++] = tuple;
		}
	}

	/**
	 * Sets the tuples, given as values, then builds the sublists.
	 */
	@Override
	public void setSupports(int[][] tuples, boolean allowedTuples) {
		super.setSupports(tuples, allowedTuples);
		buildStructures();
	}

	public Supports(Constraint constraint) {
		super(constraint);
	}

	/**
	 * Builds a deep copy of the given structure for the given constraint.
	 */
	public Supports(Supports supports, Constraint constraint) {
		super(supports, constraint);
		sublists = new int[supports.sublists.length][][][];
		for (int i = 0; i < sublists.length; i++) {
			sublists[i] = new int[supports.sublists[i].length][][];
			for (int j = 0; j < sublists[i].length; j++) {
				sublists[i][j] = new int[supports.sublists[i][j].length][];
				for (int k = 0; k < sublists[i][j].length; k++)
					sublists[i][j][k] = supports.sublists[i][j][k].clone();
			}
		}
	}

	@Override
	public void displayExhaustively() {
		for (int i = 0; i < sublists.length; i++)
			for (int j = 0; j < sublists[i].length; j++) {
				System.out.print(" Tuples of " + i + " " + j + ":");
				for (int[] tuple : sublists[i][j])
					System.out.print(" " + Arrays.toString(tuple));
				System.out.println();
			}
	}
}
