/*
 * Reads and writes one entry of a local variable table, holding its range as labels so that the
 * range follows the code when offsets change. Name and descriptor are pool Utf8 entries, written
 * by their indexes.
 */
package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An entry of a local variable (type) table: the code range [start, end) in which local slot
 * holds a variable of the given name and type.
 */
public class LocalVariable {
    private final InsnTarget start;
    private final InsnTarget end;
    private final ConstUtf8 name;
    private final ConstUtf8 signature;
    private final int slot;

    LocalVariable(InsnTarget start, InsnTarget end, ConstUtf8 name, ConstUtf8 signature, int slot) {
        this.start = start;
        this.end = end;
        this.name = name;
        this.signature = signature;
        this.slot = slot;
    }

    static LocalVariable read(DataInputStream din, CodeEnv env) throws IOException {
        // Fields are read in class file order: start pc, length, name index, descriptor index,
        // slot.
        int startPc = din.readUnsignedShort();
        int length = din.readUnsignedShort();
        ConstUtf8 name = (ConstUtf8) env.pool().constantAt(din.readUnsignedShort());
        ConstUtf8 signature = (ConstUtf8) env.pool().constantAt(din.readUnsignedShort());
        int slot = din.readUnsignedShort();
        // The end is the label for start plus length, so a range 10 long from pc 4 ends at the
        // label for pc 14.
        return new LocalVariable(env.getTarget(startPc), env.getTarget(startPc + length), name, signature, slot);
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeShort(start.offset);
        // The length is recomputed from the laid-out offsets rather than kept from reading.
        dout.writeShort(end.offset - start.offset);
        dout.writeShort(name.getIndex());
        dout.writeShort(signature.getIndex());
        dout.writeShort(slot);
    }

    void print(PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        out.println("slot " + slot + ": " + name.asString() + " " + signature.asString()
                + " pc " + start.offset + ".." + end.offset);
    }
}
