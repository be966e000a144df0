/*
 * Generates a random symmetric incompatibility relation over size elements and estimates how many
 * elements of a given set can be kept pairwise compatible. The constructor fills the matrix once.
 * Each computeMaximumOfCompatibleElementsIn call then reuses the elements and cpts arrays as
 * scratch, so calls must not overlap. The estimate marks the set and counts each member's
 * incompatible partners inside it. It then greedily removes the member with the highest count
 * until no conflicts remain.
 */
package problems.selection;

import java.util.Random;

class Incompatibilities {

	private int nbIncompatibilities;
	
	/**
	 * Kept symmetric with a false diagonal, so isCompatible(i, j) equals isCompatible(j, i).
	 */
	private boolean incompatible [][];
	
	private boolean [] elements;
	
	private int [] cpts;
	
	private Random random;
	
	public Incompatibilities(int size, int nb, Random generator) {
		nbIncompatibilities = nb;
		incompatible = new boolean[size][size];
		random = generator;
		elements = new boolean [size];
		cpts = new int [size];
		buildIncompatibilities();
	}
	
	public boolean isCompatible(int i, int j) {
		return !incompatible[i][j];
	}
	
	public int getNbIncompatibilities() {
		return nbIncompatibilities;
	}
	
	/**
	 * Each pass draws random pairs until it hits a new unordered pair. The loop can therefore only
	 * end while nb does not exceed size*(size-1)/2, which is the cap Problem0 puts on the
	 * parameter.
	 */
	public void buildIncompatibilities() {
		for (int i = 0; i < nbIncompatibilities; i++) {
			boolean success = false;
			while (!success) {
				int x = random.nextInt(incompatible.length);
				int y = random.nextInt(incompatible.length);
				if ((x != y) && !incompatible[x][y]) {
					incompatible[x][y] = true;
					incompatible[y][x] = true;
					success = true;
				}
			}
		}
	}
	
	private void initElementsWith(int [] list) {
		for (int i = 0; i < list.length; i++) {
			elements[list[i]] = true;
		}
	}
	
	private int getNbElements() {
		int cpt = 0;
		for (int i = 0; i < elements.length; i++)
			if (elements[i]) cpt++;
		return cpt;
	}
	
	/**
	 * Each conflicting pair inside the marked set is visited once (j > i) and counted for both
	 * ends.
	 */
	private void initCpts() {
		for (int i = 0; i < cpts.length; i++)
			cpts[i] = 0;
		for (int i = 0; i < elements.length; i++) {
			if (elements[i]) {
				for (int j = i+1; j < elements.length; j++) {
					if (elements[j]) {
						if (incompatible[i][j]) {
							cpts[i]++;
							cpts[j]++;
						}
					}
				}
			}
		}
	}
	
	private int getMaxOfCpts() {
		int index = -1;
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] && (cpts[i] != 0)) {
				if (index == -1) index = i;
				else {
					// The strict comparison keeps the lowest index on ties, and members with a
					// zero count are never picked.
					if (cpts[i] > cpts[index]) index = i;
				}
			}
		}
		return index;
	}
	
	/**
	 * Example: members {0,1,2} with conflicts (0,1) and (1,2) give counts [1,2,1]. Element 1 is
	 * removed, both neighbours drop to 0, and the method returns 1.
	 */
	private int computeNbIncompatibleObjects() {
		int cpt = 0;
		boolean finished = false;
	    while (!finished) {
	    	int index = getMaxOfCpts();
	    	if (index == -1) finished = true;
	    	else {
	    		cpt++;
	    		// Zeroing the removed element hides it from later picks and from the decrement
	    		// loop below.
	    		cpts[index] = 0;
	    		for (int j = 0; j < elements.length; j++) {
	    			if (elements[j] && (cpts[j] != 0)) {
						if (incompatible[index][j]) cpts[j]--;
	    			}
	    		}
	    	}
	    }
	    return cpt;
	}
	
	public int computeMaximumOfCompatibleElementsIn(int [] list) {
		for (int i = 0; i < elements.length; i++)
			elements[i] = false;
		initElementsWith(list);
		initCpts();
		// Duplicate indices across the lists collapse into one marked element, so they are counted
		// once.
		return getNbElements() - computeNbIncompatibleObjects();
	}
	
	public int computeMaximumOfCompatibleElementsIn(int [] list1, int [] list2) {
		for (int i = 0; i < elements.length; i++)
			elements[i] = false;
		initElementsWith(list1);
		initElementsWith(list2);
		initCpts();
		return getNbElements() - computeNbIncompatibleObjects();
	}
	
	public int computeMaximumOfCompatibleElementsIn(int [] list1, int [] list2, int [] list3) {
		for (int i = 0; i < elements.length; i++)
			elements[i] = false;
		initElementsWith(list1);
		initElementsWith(list2);
		initElementsWith(list3);
		initCpts();
		return getNbElements() - computeNbIncompatibleObjects();		
	}
	
	public void displayIncompatibilities() {
		System.out.println("Incompatibilities = ");
		// Only i < j is printed, so each pair appears once.
		for (int i = 0; i < incompatible.length-1; i++) {
			for (int j = i+1; j < incompatible[i].length; j++) {
				if (incompatible[i][j]) System.out.print(" ("+i+","+j+")");
			}
		}
		System.out.println();
	}
	
}
