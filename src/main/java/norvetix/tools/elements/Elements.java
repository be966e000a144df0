package norvetix.tools.elements;

/**
 * A set of indexes 0..capacity-1 kept as 64-bit words: index i is present when bit i%64 of word i/64 is set.
 * Removals are stacked with the level at which they were made, so that they can be undone in reverse order.
 */
public class Elements {

	/** The presence bits, 64 indexes per word. */
	private final long[] words;

	/** The number of indexes, present or not. */
	private final int capacity;

	/** The number of present indexes. */
	private int size;

	/** The removed indexes, and the level of each removal, most recent last. */
	private int[] removedIndexes, removedLevels;

	/** The number of stacked removals. */
	private int top;

	/**
	 * Builds a set in which every index from 0 to capacity-1 is present.
	 */
	public Elements(int capacity) {
		this.capacity = capacity;
		this.size = capacity;
		this.words = new long[(capacity + 63) / 64];
		for (int i = 0; i < capacity; i++)
			words[i >> 6] |= 1L << i;
		this.removedIndexes = new int[capacity];
		this.removedLevels = new int[capacity];
	}

	public int getNbPresentElements() {
		return size;
	}

	public boolean isPresent(int index) {
		return (words[index >> 6] & (1L << index)) != 0;
	}

	/**
	 * Returns the first present index, or -1 if none is present.
	 */
	public int getFirstPresent() {
		return getNextPresent(-1);
	}

	/**
	 * Returns the first present index greater than the given one (which may be absent), or -1 if there is none.
	 */
	public int getNextPresent(int index) {
		int from = index + 1;
		if (from >= capacity)
			return -1;
		int w = from >> 6;
		long word = words[w] & (-1L << from);
		while (word == 0) {
			if (++w == words.length)
				return -1;
			word = words[w];
		}
		return (w << 6) + Long.numberOfTrailingZeros(word);
	}

	/**
	 * Returns the last present index, or -1 if none is present.
	 */
	public int getLastPresent() {
		for (int w = words.length - 1; w >= 0; w--)
			if (words[w] != 0)
				return (w << 6) + 63 - Long.numberOfLeadingZeros(words[w]);
		return -1;
	}

	/**
	 * Returns the words of the present indexes. The array is the live representation: it must not be modified.
	 */
	public long[] getBinaryRepresentation() {
		return words;
	}

	/**
	 * Removes the present index, recording the level of the removal.
	 */
	public void remove(int index, int level) {
		assert isPresent(index);
		words[index >> 6] &= ~(1L << index);
		size--;
		removedIndexes[top] = index;
		removedLevels[top++] = level;
	}

	/**
	 * Puts back every index removed at a level greater than or equal to the given one.
	 */
	public void restoreElementsAtLevelGreaterThanOrEqualTo(int level) {
		while (top > 0 && removedLevels[top - 1] >= level) {
			int index = removedIndexes[--top];
			words[index >> 6] |= 1L << index;
			size++;
		}
	}
}
