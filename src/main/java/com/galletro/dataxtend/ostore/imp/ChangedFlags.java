/*
 * Packs up to 32 flags into one atomic int, where bit n stands for index n. Bits are set one at a
 * time without locking, read singly or scanned in order, and cleared only all together.
 */
package com.galletro.dataxtend.ostore.imp;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("serial")
public final class ChangedFlags extends AtomicInteger {

	public ChangedFlags() {
		super(0);
	}

	public boolean getBit(int index) {
		return (get() & (1 << index)) != 0;
	}

	public void setBit(int index) {

		int oldValue, newValue;

		// The compare-and-set is retried until it succeeds, so a bit that another thread set in
		// the meantime is not lost. The loop stops at once if the bit was already set.
		do {
			oldValue = get();
			newValue = oldValue | ( 1 << index );
		}
		while ( newValue != oldValue && ! weakCompareAndSet(oldValue, newValue) );
	}

	public void clearAll() {
		set(0);
	}

	public int getNextBit(int fromIndex) {

		if ( fromIndex > 31 ) {
			return -1;
		}

		// Example: fromIndex 3 gives a mask that drops bits 0 to 2, so the lowest set bit at index
		// 3 or above is returned.
		int mask = ~((1 << fromIndex) - 1);

		int bits = get() & mask;

		if ( bits == 0 ) {
			return -1;
		}

		int lowestBit = Integer.numberOfTrailingZeros(bits);

		return lowestBit;
	}
}
