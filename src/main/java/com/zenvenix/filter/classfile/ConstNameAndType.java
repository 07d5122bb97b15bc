/*
 * Holds a member name and its descriptor as two Utf8 pool entries. It is written as tag 12
 * followed by the pool indexes of those two entries, and toString shows both strings.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A CONSTANT_NameAndType entry: a member name and its descriptor. */
public class ConstNameAndType extends ConstBasic {
    private final ConstUtf8 name;
    private final ConstUtf8 signature;

    ConstNameAndType(ConstUtf8 name, ConstUtf8 signature) {
        this.name = name;
        this.signature = signature;
    }

    public ConstUtf8 name() {
        return name;
    }

    public ConstUtf8 signature() {
        return signature;
    }

    int tag() {
        return 12;
    }

    /**
     * Both Utf8 entries must already have their pool indexes, since only the indexes are written.
     */
    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag());
        dout.writeShort(name.getIndex());
        dout.writeShort(signature.getIndex());
    }

    public String toString() {
        return "NameAndType(" + name.asString() + " " + signature.asString() + ")";
    }
}
