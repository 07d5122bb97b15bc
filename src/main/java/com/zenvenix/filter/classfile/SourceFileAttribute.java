/*
 * Models the class file attribute that names a class's source file. It holds two constant pool
 * UTF-8 entries, and it either serializes itself as an 8-byte record or prints itself indented for
 * a dump.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** The SourceFile attribute of a class: the name of its source file. */
public class SourceFileAttribute extends ClassAttribute {
    public static final String expectedAttrName = "SourceFile";

    private final ConstUtf8 sourceFileName;

    public SourceFileAttribute(ConstUtf8 attrName, ConstUtf8 sourceFileName) {
        super(attrName);
        this.sourceFileName = sourceFileName;
    }

    public ConstUtf8 fileName() {
        return sourceFileName;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeShort(attrName().getIndex());
        // The attribute length counts only the bytes after this field, here the two-byte source
        // file index, so the whole record is 2 + 4 + 2 = 8 bytes.
        dout.writeInt(2);
        dout.writeShort(sourceFileName.getIndex());
    }

    void print(PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        out.println("SourceFile: " + sourceFileName.asString());
    }
}
