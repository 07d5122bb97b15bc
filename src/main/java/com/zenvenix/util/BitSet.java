package com.zenvenix.util;

/**
 * The set of type codes used by extents and object iterators: java.util.BitSet under the name the
 * engine uses.
 */
public class BitSet extends java.util.BitSet {

    public BitSet(int nbits) {
	super(nbits);
    }
}
