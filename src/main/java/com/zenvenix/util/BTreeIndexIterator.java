/*
 * Wraps a BTreeIterator over an index's tree and turns its raw byte keys back into index keys
 * through the BTreeIndex. Every call first compares the index's modification count with the
 * recorded snapshot and throws ConcurrentModificationException if they differ; remove refreshes
 * the snapshot, so removals made through this iterator do not invalidate it.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

import java.util.ConcurrentModificationException;

class BTreeIndexIterator implements IndexIterator {
	private BTreeIndex bti;

	private BTreeIterator t;

	/**
	 * Reused buffer, sized to the index key size, that receives each current key.
	 */
	private byte[] key;

	// Lazy initialization of char iterator over string
	// keys so that we don't create new iterators for
	// every string object matched against.
	private MapKeys.ByteToCharIterator stringKeyCharIterator;

	private transient int modificationTick;

	BTreeIndexIterator(BTreeIndex bti, BTreeIterator t, int keySize) {
		this.bti = bti;
		this.t = t;
		this.key = new byte[keySize];
		this.modificationTick = this.bti.getModifications();
	}

	public boolean hasNext() {
		checkTick();
		return t.hasNext();
	}

	public boolean hasMoreElements() {
		checkTick();
		return t.hasNext();
	}

	public Object next() {
		checkTick();
		return t.next();
	}

	public Object nextElement() {
		checkTick();
		return t.next();
	}

	public void remove() {
		checkTick();
		t.remove();
		modificationTick = bti.getModifications();
	}

	/**
	 * For hash-code indexes the stored bytes are only a hash, so the real key is recomputed from
	 * the current value.
	 */
	public Object currentKey() {
		checkTick();
		if (bti.getKeyType() == MapKeys.LocationHashCodeKey)
			return bti.getPath().getKey(t.currentValue());
		else {
			byte[] key = t.currentKey(this.key);
			return bti.byteArrayToKey(key);
		}
	}

	/**
	 * A key that cannot be encoded compares as -1.
	 */
	public int compareKey(Object key) {
		checkTick();
		byte[] k = bti.keyToByteArray(key, false);
		if (k == null)
			return -1;
		else {
			return t.compareKey(k);
		}
	}

	public CharIterator currentStringKeyCharIterator() {
		checkTick();
		if (stringKeyCharIterator == null) {
			if (bti.getKeyType() != MapKeys.StringKey) {
				throw new FatalInternalException(
						"Index does not have String keys");
			}
			stringKeyCharIterator = new MapKeys.ByteToCharIterator(t
					.currentKeyByteIterator());
		} else {
			stringKeyCharIterator.reset(t.currentKeyByteIterator());
		}
		return stringKeyCharIterator;
	}

	public Object currentValue() {
		checkTick();
		return t.currentValue();
	}

	public void advance() {
		checkTick();
		t.advance();
	}

	private void checkTick() {
		if (modificationTick != bti.getModifications()) {
			throw new ConcurrentModificationException(
					"BTreeIndex modified while iterating");
		}
	}

	// Only valid for String keys.
	public boolean advanceToSubstringMatch(String substring, boolean isAnchored) {
		if (bti.getKeyType() != MapKeys.StringKey) {
			throw new FatalInternalException("cannot be called with non-string keys.");
		}
		checkTick();
		return t.advanceToSubstringMatch(substring, isAnchored);
	}
	

}
