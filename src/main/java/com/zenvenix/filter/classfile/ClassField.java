/*
 * Holds one field's access flags, its name and descriptor entries and its attributes, and writes
 * them in class file order or prints them for debugging.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** A field of a class file. */
public class ClassField {
    private final int accessFlags;
    private final ConstUtf8 name;
    private final ConstUtf8 signature;
    private final AttributeVector attributes;

    public ClassField(int accessFlags, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes) {
        this.accessFlags = accessFlags;
        this.name = name;
        this.signature = signature;
        this.attributes = attributes;
    }

    public ConstUtf8 name() {
        return name;
    }

    public ConstUtf8 signature() {
        return signature;
    }

    void write(DataOutputStream dout) throws IOException {
        // Writes the flags, then the u2 pool indexes of name and descriptor, then the attribute
        // count and the attributes; both entries must already have pool indexes.
        dout.writeShort(accessFlags);
        dout.writeShort(name.getIndex());
        dout.writeShort(signature.getIndex());
        attributes.write(dout);
    }

    void print(PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        // Flags print in hex; for example, a public static field shows access 0x9.
        out.println("field " + name.asString() + " " + signature.asString()
                + " access 0x" + Integer.toHexString(accessFlags));
        attributes.print(out, indent + 2);
    }
}
