/*
 * Holds an int constant and writes it as tag 3 followed by the value as four big-endian bytes; it
 * takes one pool slot.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Integer entry. */
public class ConstInteger extends ConstBasic {
    private final int value;

    ConstInteger(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    int tag() {
        return 3;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        dout.writeInt(value);
    }

    public String toString() {
        return "Integer(" + value + ")";
    }
}
