/*
 * Finds pieces that match up to rotation: each pair of pieces is compared under all four quarter
 * turns through Problem0.getColor, and each matching pair counts once.
 */
package problems.eternity;

/** Toolkit for the eternity problem.
 */
public class EternityToolkit {
	
	static boolean areIdentical(int[] piece1, int[] piece2, int rotation) {
		for (int i = 0; i < piece1.length; i++) {
			if (piece1[i] != Problem0.getColor(piece2, i, rotation))
				return false;
		}
		return true;
	}
	
	static boolean areIdentical(int[] piece1, int[] piece2) {
		if (areIdentical(piece1, piece2, 0) 
				|| areIdentical(piece1, piece2, 1)
				|| areIdentical(piece1, piece2, 2)
				|| areIdentical(piece1, piece2, 3))
			return true;
		else
			return false;
	}
	
	static int computeNbIdenticals(int[][] pieces) {
		int cnt = 0;
		// Starts at 1 because index 0 of the pieces array holds no piece.
		for (int i = 1; i < pieces.length - 1; i++) {
			for (int j = i + 1; j < pieces.length; j++) {
				if (areIdentical(pieces[i], pieces[j]))
					cnt++;
			}
		}
		return cnt;
	}

}
