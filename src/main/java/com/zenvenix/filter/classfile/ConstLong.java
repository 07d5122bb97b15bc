/*
 * Holds a long constant and writes it as tag 5 followed by eight big-endian bytes; slots reports 2
 * because the entry takes two pool slots.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Long entry; it takes two pool slots. */
public class ConstLong extends ConstBasic {
    private final long value;

    ConstLong(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }

    int tag() {
        return 5;
    }

    int slots() {
        return 2;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        dout.writeLong(value);
    }

    public String toString() {
        return "Long(" + value + ")";
    }
}
