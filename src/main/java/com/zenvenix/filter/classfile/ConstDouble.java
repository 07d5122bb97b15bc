/*
 * Holds a double constant and writes it as tag 6 followed by eight bytes; slots reports 2 because
 * the entry takes two pool slots.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Double entry; it takes two pool slots. */
public class ConstDouble extends ConstBasic {
    private final double value;

    ConstDouble(double value) {
        this.value = value;
    }

    public double value() {
        return value;
    }

    int tag() {
        return 6;
    }

    int slots() {
        return 2;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        // writeDouble stores the IEEE 754 bits in big-endian order, as the class file format
        // expects.
        dout.writeDouble(value);
    }

    public String toString() {
        return "Double(" + value + ")";
    }
}
