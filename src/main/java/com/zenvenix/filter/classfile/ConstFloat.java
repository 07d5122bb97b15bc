/*
 * Holds a float constant and writes it as tag 4 followed by its four IEEE 754 bytes in big-endian
 * order; it takes one pool slot.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Float entry. */
public class ConstFloat extends ConstBasic {
    private final float value;

    ConstFloat(float value) {
        this.value = value;
    }

    public float value() {
        return value;
    }

    int tag() {
        return 4;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        dout.writeFloat(value);
    }

    public String toString() {
        return "Float(" + value + ")";
    }
}
