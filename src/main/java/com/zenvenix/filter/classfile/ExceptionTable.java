/*
 * Collects handler ranges in insertion order, which is also the order they are written and
 * printed; write leaves out ranges that cover no code.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/** The exception handlers of a Code attribute, in the order in which the VM tries them. */
public class ExceptionTable {
    private final Vector<ExceptionRange> ranges = new Vector<ExceptionRange>();

    public void addElement(ExceptionRange range) {
        ranges.addElement(range);
    }

    public Enumeration<ExceptionRange> ranges() {
        return ranges.elements();
    }

    void write(DataOutputStream dout) throws IOException {
        // The count comes before the entries, so a first pass counts the non-empty ranges; both
        // passes must skip the same ranges or the count will not match.
        int count = 0;
        for (ExceptionRange range : ranges) {
            if (!range.isEmpty()) {
                count++;
            }
        }
        dout.writeShort(count);
        for (ExceptionRange range : ranges) {
            if (!range.isEmpty()) {
                range.write(dout);
            }
        }
    }

    void print(PrintStream out, int indent) {
        for (ExceptionRange range : ranges) {
            range.print(out, indent);
        }
    }
}
