/*
 * Holds the UTF-8 entry for a class name and writes it as tag 7 followed by that entry's u2 pool
 * index.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_Class entry naming a class in VM form (a/b/C). */
public class ConstClass extends ConstBasic {
    private final ConstUtf8 name;

    ConstClass(ConstUtf8 name) {
        this.name = name;
    }

    public String asString() {
        return name.asString();
    }

    int tag() {
        return 7;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        dout.writeShort(name.getIndex());
    }

    public String toString() {
        return "Class(" + asString() + ")";
    }
}
