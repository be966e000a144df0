package norvetix.tools.math;

/**
 * The portable uniform generator of Bratley, Fox and Schrage: the multiplicative congruential generator
 * <code>seed = 16807 * seed mod (2^31 - 1)</code>, computed without overflow by Schrage's decomposition. Equal seeds
 * give equal sequences on every platform.
 */
public class BratleyRandomizer {

	private static final long MODULUS = 2147483647, MULTIPLIER = 16807, QUOTIENT = 127773, REMAINDER = 2836;

	private long seed;

	public BratleyRandomizer(long seed) {
		this.seed = seed;
	}

	/**
	 * Restarts the sequence from the given seed.
	 */
	public void reSeed(long seed) {
		this.seed = seed;
	}

	/**
	 * Returns an integer drawn uniformly in [low, high] (both included), and advances the seed.
	 */
	public int getU(int low, int high) {
		long k = seed / QUOTIENT;
		seed = MULTIPLIER * (seed % QUOTIENT) - k * REMAINDER;
		if (seed < 0)
			seed += MODULUS;
		return low + (int) Math.floor(seed / (double) MODULUS * (high - low + 1));
	}
}
