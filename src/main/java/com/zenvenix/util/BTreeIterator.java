package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;

import java.util.Iterator;

/**
 * Entries can be read in two ways: next() returns a value, or advance() followed by currentKey and
 * currentValue.
 */
public abstract class BTreeIterator<E> implements Iterator<E> {

    /** Returns true iff there is at least one more value in the iteration. */
    public abstract boolean hasNext();

    /** Get the next value in the iteration. */
    public abstract E next();
    
    /** Copies the byte key into a supplied byte array. */
    public abstract byte[] currentKey(byte[] key);

    public abstract int compareKey(byte[] key);

    /** Returns an iterator over the bytes of the current key. */
    public abstract ByteIterator currentKeyByteIterator();
    
    /** Returns the current value in the iteration. */
    public abstract Object currentValue();

    /**
     * Moves to the next entry without returning it; BTreeIndex calls advance and then reads
     * currentKey and currentValue.
     */
    public abstract void advance();

    /** Removes the last returned key/value pair. */
    public abstract void remove();

    /**
     * must be used only with string keys
     */
    public abstract boolean advanceToSubstringMatch(String substring,
                boolean isAnchored);

}
