package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An exception handler: exceptions of catchType (any when null) thrown by the code from start up
 * to, not including, end go to handler.
 */
public class ExceptionRange {
    private final InsnTarget start;
    private final InsnTarget end;
    private final InsnTarget handler;
    private final ConstClass catchType;

    public ExceptionRange(InsnTarget start, InsnTarget end, InsnTarget handler, ConstClass catchType) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.catchType = catchType;
    }

    InsnTarget start() {
        return start;
    }

    InsnTarget end() {
        return end;
    }

    InsnTarget handler() {
        return handler;
    }

    /** A range that covers no code can catch nothing and is not written. */
    boolean isEmpty() {
        return end.offset <= start.offset;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeShort(start.offset);
        dout.writeShort(end.offset);
        dout.writeShort(handler.offset);
        dout.writeShort(catchType == null ? 0 : catchType.getIndex());
    }

    void print(PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        out.println("catch " + (catchType == null ? "any" : catchType.asString()) + " in "
                + start.offset + ".." + end.offset + " at " + handler.offset);
    }
}
