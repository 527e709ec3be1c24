/*
 * Bit set stored as 32-bit words in a SparseArray keyed by key >> 5, with a count of set bits. It
 * also keeps a 1-based cursor that next and previous move cyclically over the set bits in
 * ascending order.
 */
package unnamed;

import android.util.SparseArray;

public class SparseBitSet extends SparseArray {

	private static final int[] bitMasks = new int[] {
			0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80,
			0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000,
			0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000,
			0x1000000, 0x2000000, 0x4000000, 0x8000000, 0x10000000, 0x20000000, 0x40000000, 0x80000000
	};

	private int count = 0;
	private int position;

	@Override
	public Object get(int key) {
		return getBit(key);
	}

	/**
	 * Returns the whole word holding the bit when that bit is set, not the bit itself, and null
	 * when it is clear. get delegates here.
	 */
	public Integer getBit(int key) {
		Integer intValue = (Integer) super.get(key >> 5);
		if (intValue == null)
			return null;

		return (bitMasks[key % 32] & intValue) == 0 ? null : intValue;
	}

	@Override
	public void clear() {
		super.clear();
		count = 0;
	}

	/**
	 * Key 37 lands in word 1 with mask 0x20.
	 */
	public void setBit(int key) {
		Integer intValue = (Integer) super.get(key >> 5);
		if (intValue == null) {
			super.put(key >> 5, bitMasks[key % 32]);
		} else {
			super.put(key >> 5, intValue | bitMasks[key % 32]);
		}
		// Counted only when the bit was clear, so a repeated key leaves the cardinality as it is.
		if (intValue == null || (intValue & bitMasks[key % 32]) == 0)
			count++;
	}

	public int cardinality() {
		return count;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Adds up set-bit counts word by word in ascending key order until reaching the position-th
	 * set bit, then scans that word from its low bit. For word 0 equal to 0b101 and position 2,
	 * remain starts at 2, drops to 1 at bit 0 and to 0 at bit 2, returning 2. With no match it
	 * returns 0, the same as bit 0.
	 */
	private int findSetBit() {
		int processed = 0;

		for (int i = 0; i < size(); i++) {
			int word = (int) super.get(keyAt(i));
			int setIn = Integer.bitCount(word);
			processed += setIn;

			if (processed >= position) {
				int remain = setIn - (processed - position);
				for (int j = 0; j < Integer.SIZE; j++) {
					if ((word & 0x1) != 0 && --remain == 0)
						return keyAt(i) * Integer.SIZE + j;

					word >>>= 1;
				}
			}
		}

		return 0;
	}

	/**
	 * Wraps past the last set bit to the first, so with count 3 a position of 3 becomes 1.
	 */
	public int next() {

		if (++position > count) {
			position = 1;
		}

		return findSetBit();
	}

	/**
	 * Wraps below the first set bit to the last, so a position of 1 becomes count.
	 */
	public int previous() {
		if (--position <= 0) {
			position = count;
		}

		return findSetBit();
	}
}
