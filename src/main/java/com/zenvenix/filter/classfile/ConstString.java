/*
 * Wraps a Utf8 entry as a string constant: asString and toString read through to it, and write
 * emits tag 8 and that entry's pool index.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_String entry. */
public class ConstString extends ConstBasic {
    private final ConstUtf8 value;

    ConstString(ConstUtf8 value) {
        this.value = value;
    }

    public String asString() {
        return value.asString();
    }

    int tag() {
        return 8;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        dout.writeShort(value.getIndex());
    }

    public String toString() {
        return "String(\"" + asString() + "\")";
    }
}
