package norvetix.constraints.extension.structures;

import norvetix.constraints.Constraint;
import norvetix.constraints.TupleManager;
import norvetix.instance.Toolkit;

import java.util.Arrays;

/**
 * This data structure consists of an array of arrays of arrays of integers, which organizes forbidden 
 * tuples. Another array (nexts) is also used to record current positions in sub-arrays.
 */
public class Conflicts extends Supports {

    
   //***********************************************************************************
   //***** Local
   //***********************************************************************************    
	
	/**
	 * For a given tuple from a compact representation of conflicts, this array stores position of next pointer.
	 */
	protected int[][][] nexts;
	
	/**
	 * This variable gives the index in a sublist for which we know a tuple exists.
	 */
	private int pos; 
	
	
   //***********************************************************************************
   //***** Local: Access
   //***********************************************************************************    
	

	public boolean isPresent(int index, int value, int[] tuple) {
		// Binary search requires each sublist to be sorted in the order of
		// Toolkit.lexicographicComparator; if a sublist is not sorted that way, the result is not
		// defined.
		int[][] sublist = sublists[index][value];
		// pos is kept for getLastOfSequence. On a miss it is negative, so that method is only
		// valid right after isPresent returned true.
		pos = Arrays.binarySearch(sublist, tuple, Toolkit.lexicographicComparator);
		if (pos >= 0) return true;
		return false;
	}
	
	public int[] getLastOfSequence(int index, int value) {
		int[][] sublist = sublists[index][value]; 
		// Jumps to the last tuple of the run of successive tuples that contains the one found by
		// isPresent.
		return sublist[nexts[index][value][pos]];
	}
	
	
   //***********************************************************************************
   //***** Local: Setup
   //***********************************************************************************    
	
	/**
	 * Gives, for each tuple in the given sublist, the position of the next one such that they are not successive tuples (possibly the same).
	 * Thanks to the lexicographical order, the algorithm is linear. 
	 */
	private void buildNext(int index, int value, TupleManager tm) {
		// Each position gets the index of the last tuple in its run of successive tuples. For 4
		// tuples where only pairs 0-1 and 2-3 are successive, next becomes [1, 1, 3, 3]. An empty
		// sublist leaves next empty.
		int[][] sublist = sublists[index][value];
		
		int[] next = nexts[index][value];
		int start = 0;
		for (int current = 0; current < next.length - 1; current++)
			if (!tm.areSuccessiveTuples(sublist[current], sublist[current + 1], index, value)) {
				for (int i = start; i <= current; i++)
					next[i] = current;
				start = current + 1;
			}
		// The final run, which no break closed, ends at the last tuple.
		for (int i = start; i < next.length; i++)
			next[i] = next.length - 1;
	}	
	
	
	@Override
	protected void buildStructures() {
		// The sublists must exist first, because nexts mirrors their shape with one entry per
		// tuple.
		super.buildStructures();
		nexts = new int[sublists.length][][];
		for (int i = 0; i < nexts.length; i++) {
			nexts[i] = new int[sublists[i].length][];
			for (int j = 0; j < nexts[i].length; j++)
				nexts[i][j] = new int[sublists[i][j].length];
		}
		// Successiveness is judged with the tuple manager of the first associated constraint only.
		TupleManager tm = getFirstAssociatedConstraint().getTupleManager();
		for (int i = 0; i < nexts.length; i++)
			for (int j = 0; j < nexts[i].length; j++)
				buildNext(i, j, tm);
	}

	
	@Override
	public void setSupports(int[][] tuples, boolean allowedTuples) {
		super.setSupports(tuples, allowedTuples);
		// Rebuilt after the supports change so that nexts stays aligned with the new sublists.
		buildStructures();
	}
	

   //***********************************************************************************
   //***** Local: Constructors
   //***********************************************************************************    
	public Conflicts(Constraint constraint) {
		super(constraint);
	}
	
	public Conflicts(Conflicts conflicts, Constraint constraint) {
		super(conflicts, constraint);
		// Deep copy: the new structure gets its own nexts arrays, so a change to one never reaches
		// the other.
		nexts = new int[conflicts.nexts.length][][];
		for (int i = 0; i < nexts.length; i++) {
			nexts[i] = new int[conflicts.nexts[i].length][];
			for (int j = 0; j < nexts[i].length; j++) {
				nexts[i][j] = new int[conflicts.nexts[i][j].length];
				for (int k = 0; k < nexts[i][j].length; k++)
					nexts[i][j][k] = conflicts.nexts[i][j][k];
			}
        }
	}
	
	
	@Override
	public void displayExhaustively() {
		super.displayExhaustively();
		for (int i = 0; i < nexts.length; i++)
			for (int j = 0; j < nexts[i].length; j++) {
				System.out.print(" For " + i + " " + j);
				for (int k = 0; k < nexts[i][j].length; k++)
					System.out.print(nexts[i][j][k] + " ");
				System.out.println();
			}
	}
}
