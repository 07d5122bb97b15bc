/*
 * Holds the LocalVariableTypeTable attribute of a method's code as a list of LocalVariable
 * entries, and can read, write and print it. read takes a two-byte count and then parses that many
 * entries with LocalVariable.read. write emits the name index, then a four-byte body length, then
 * the body (count plus entries). The body is built in a side buffer first so its length is known
 * before it is written. print lists each entry indented two spaces deeper than the heading.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class LocalVariableTypeTableAttribute extends ClassAttribute {
    public static final String expectedAttrName = "LocalVariableTypeTable";

    private Vector<LocalVariable> localTable;

    Enumeration<LocalVariable> variables() {
        return localTable.elements();
    }

    /** Create a new localTable attribute. */
    public LocalVariableTypeTableAttribute(ConstUtf8 attrName,
            Vector<LocalVariable> localTable) {
        super(attrName);
        this.localTable = localTable;
    }

    /** Read from the specified DataInputStream. */
    static LocalVariableTypeTableAttribute read(ConstUtf8 attrName,
            DataInputStream dstream,
            CodeEnv env)
        throws IOException {
        // The count is unsigned 16-bit, so 0 to 65535; zero yields an empty table.
        int entries = dstream.readUnsignedShort();
        Vector<LocalVariable> localTable = new Vector<LocalVariable>();
        // The post-decrement loop runs exactly entries times.
        while (entries-- > 0) {
            localTable.addElement(LocalVariable.read(dstream, env));
        }
        return new LocalVariableTypeTableAttribute(attrName, localTable);
    }

    @Override
    void write(DataOutputStream dstream) throws IOException {
        dstream.writeShort(attrName().getIndex());

        // The format puts the body's byte length ahead of it, so the body is gathered here before
        // anything else is sent.
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutputStream dsubout = new DataOutputStream(bstream);
        // writeShort keeps only the low 16 bits, so the table must hold at most 65535 entries to
        // round-trip.
        dsubout.writeShort(localTable.size());
        for (int i = 0; i < localTable.size(); i++) {
            LocalVariable localVar = localTable.elementAt(i);
            localVar.write(dsubout);
        }
        dsubout.flush();
        byte[] data = bstream.toByteArray();
        /* Write out contents after determining length. */
        dstream.writeInt(data.length);
        dstream.write(data, 0, data.length);
    }

    @Override
    void print(PrintStream out, int indentCount) {
        ClassPrint.spaces(out, indentCount);
        out.println("LocalTypeVariables: ");
        for (int i = 0; i < localTable.size(); i++) {
            LocalVariable var = localTable.elementAt(i);
            var.print(out, indentCount + 2);
        }
    }
}
