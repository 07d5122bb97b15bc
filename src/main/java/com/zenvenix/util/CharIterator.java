package com.zenvenix.util;

/**
 * Iterates over the chars of a string key without boxing them. isNull tells a null string from
 * an empty one.
 */
public abstract class CharIterator {
    public abstract boolean hasNext();

    public abstract char next();

    public abstract boolean isNull();
}
