package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.Placement;

import java.io.PrintStream;

/**
 * A BTree is an efficient, persistent way to store sorted binary keys and Objects. 
 * Keys are stored as arrays of bytes and are assumed to be sorted in lexicographic 
 * order. Values are stored as java.lang.Objects; if you wish to store keys and 
 * values of some other type in the BTree, you must manually encode/decode them into 
 * their binary representation or a java Object.
 * 
 * @see com.zenvenix.util.BTreeIterator
 */

public abstract class BTree implements IPersistent {

	static {
	    // Registration runs once, when the class is initialized, so the persistence layer knows
	    // this class before any instance is created or loaded.
	    ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.BTree"));
    }

	/**
	 * Creates a new BTree.
	 * 
	 * @see com.zenvenix.ObjectStore
	 * @see com.zenvenix.Segment
	 * @see com.zenvenix.Cluster
	 * @param location location for new BTree
	 * @param keySize key size for new BTree
	 * @param flags flags for new BTree
	 * @return a new BTree instance.
	 */
	public static BTree create(Placement location, int keySize, int flags) {
		BTree t;

		t = new BTreeImpl(location, keySize, flags);
		return t;
	}

	/**
	 * Flag bits for create; combine them with bitwise OR, e.g. FIXED_SIZE_KEYS | DUPLICATE_KEYS ==
	 * 3.
	 */
	public static final int FIXED_SIZE_KEYS = 1;

	public static final int DUPLICATE_KEYS = 2;

	public abstract Object get(byte[] key) throws BTreeEntryNotFoundException;
	
	public abstract boolean containsKey(byte[] key);

	public abstract boolean contains(byte[] key, Object value);

	/** If there is an existing key-value pair, overwriting key-value pair. */
	public abstract Object put(byte[] key, Object value);

	public abstract void insertKnownNewValue(byte[] key, Object value);
	
	public abstract Object insertUniqueKey(byte[] key, Object value);

	public abstract int size();

	public abstract int sizeEstimate();

	public abstract boolean isSizeMaintained();

	public abstract void maintainSize(boolean maintainSize);

	/** Removes the key/value pair having the given key. */
	public abstract Object remove(byte[] key);

	/** Removes the given key/value pair. */
	public abstract void remove(byte[] key, Object value);

	/** Clear the tree; removes all key/value pairs. */
	public abstract void clear();

	public abstract BTreeIterator iterator();

	public abstract BTreeIterator iterator(byte[] key);

	public abstract int getKeySize();

	public abstract boolean hasFixedSizeKeys();

	public abstract boolean getContainsPeers();

	public abstract void printStats(PrintStream out);

	public abstract void printContents(PrintStream out);

	public abstract boolean checkValid(PrintStream out);

	int getModifications() { return 0; }

	static void odiAssert(boolean cond, String message) {
		if (!cond) {
			throw new FatalInternalException(message);
		}
	}

	// Unsigned byte-wise comparison; the shorter key is treated as zero-padded.
	static int compareKeys(byte[] key1, int key1Index, int key1Length, byte[] key2, int key2Index, int key2Length) {
		// Example: {1} and {1,0} compare equal because of the padding; {0x80} against {0x01} gives
		// 128 - 1 = 127, since bytes are masked to unsigned before subtracting.
		int length = key1Length > key2Length ? key1Length : key2Length;
		for (int i = 0; i < length; ++i) {
			byte b1 = i < key1Length ? key1[key1Index + i] : (byte)0;
			byte b2 = i < key2Length ? key2[key2Index + i] : (byte)0;
			if (b1 != b2)
				return (b1 & 0xff) - (b2 & 0xff);
		}
		return 0;
	}

	// key.length may be greater than length.
	static byte[] dupKey(byte[] key, int index, int length, byte[] dest) {
		// dest is reused when it is large enough, so the result may be longer than length; bytes
		// past length are zeroed by copyKey.
		if ((dest == null) || (length > dest.length)) {
			dest = new byte[length];
		}
		// Copying with dest.length clears leftover bytes from an earlier use of a reused dest.
		copyKey(key, index, length, dest, 0, dest.length);
		return dest;
	}

	// srcLength may be equal to or less than destLength.
	static void copyKey(byte[] src, int srcIndex, int srcLength, byte[] dest, int destIndex, int destLength) {
		odiAssert(srcLength <= destLength, "Source too long");
		System.arraycopy(src, srcIndex, dest, destIndex, srcLength);
		// Pad dest with zeros if necessary.
		if (srcLength < destLength) {
			for (int i = srcLength; i < destLength; ++i) {
				dest[destIndex + i] = 0;
			}
		}
	}

	static int keyLength(byte[] key) {
		// Counts up to the last nonzero byte, matching the zero padding in compareKeys; {5,0,7,0}
		// gives 3.
		for (int i = key.length - 1; i >= 0; --i) {
			if (key[i] != 0) {
				return i + 1;
			}
		}
		return 0;
	}
}
