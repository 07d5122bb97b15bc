package com.zenvenix.imp;

/**
 * Iterates over a sequence of bytes without boxing them.
 */
public abstract class ByteIterator {
    public abstract boolean hasNext();

    public abstract byte next();
}
