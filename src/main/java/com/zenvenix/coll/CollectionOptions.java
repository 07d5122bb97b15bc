package com.zenvenix.coll;

/**
 * Creation options of a collection, read by the native create calls: the behavior switches, the
 * expected size, and for an Array the fill element.
 */
public class CollectionOptions {
    int behavior;
    int expectedSize;
    Object fill;

    public CollectionOptions(int behavior, int expectedSize) {
        this(behavior, expectedSize, null);
    }

    public CollectionOptions(int behavior, int expectedSize, Object fill) {
        this.behavior = behavior;
        this.expectedSize = expectedSize;
        this.fill = fill;
    }

    public Object getFill() {
        return fill;
    }
}
