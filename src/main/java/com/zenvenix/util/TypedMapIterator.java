/*
 * Iterates a TypedMap's keys, values or entries by walking its key enumeration, which already
 * yields keys in public form with null restored, and looking up each value with get. remove
 * deletes the last returned key from the map.
 */
package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * <code>TypedMapIterator</code> is an implementation of a
 * {@link java.util.Iterator} for TypedMap.
 * 
 */
class TypedMapIterator implements Iterator {

    private TypedMap map;
    private int iterateWhat;
    private Enumeration enumerator;
    /**
     * The iterator itself marks "no current key", because null can be a real key when the map
     * allows null keys.
     */
    private Object currentKey = this;  // use this to test if nothing set


    TypedMapIterator(TypedMap map, int iterateWhat)
    {
        this.map = map;
        this.enumerator = this.map.keys();
        this.iterateWhat = iterateWhat;
        if (iterateWhat != TypedMap.KEYS &&
            iterateWhat != TypedMap.VALUES &&
            iterateWhat != TypedMap.ENTRIES) {

            throw new IllegalArgumentException("unrecognized case in TypedMapIterator: " + iterateWhat);
        }
    }


    public boolean hasNext()
    {
        return this.enumerator.hasMoreElements();
    }

    public Object next()
    {
        // Keys are read one at a time; the values and entries modes each cost one get lookup per
        // step.
        this.currentKey = this.enumerator.nextElement();
        switch (this.iterateWhat) {
        case TypedMap.KEYS:
            return this.currentKey;
        case TypedMap.VALUES:
            return this.map.get(this.currentKey);
        case TypedMap.ENTRIES:
            return new TypedMapEntry(this.currentKey, this.map.get(this.currentKey));
        }
        return null;
    }

    public void remove()
    {
        if (this.currentKey == this) {
            throw new IllegalStateException("iterator.remove() called with no current element");

        } else {
            this.map.remove(this.currentKey);
            this.currentKey = this;  // cannot remove twice without intervening next
        }
    }
}
