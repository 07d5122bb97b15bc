package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a constant pool. The pool gives it its index when it is added.
 */
public abstract class ConstBasic {
    private int index;

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /** The constant pool tag of this kind of entry. */
    abstract int tag();

    /** Writes the entry, tag included. */
    abstract void write(DataOutputStream dout) throws IOException;

    /** Number of pool slots the entry takes: 2 for long and double, else 1. */
    int slots() {
        return 1;
    }
}
