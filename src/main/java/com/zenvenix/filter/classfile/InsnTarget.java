package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;

/**
 * A label: a pseudo instruction of size 0 that marks a place in the code for branches,
 * exception ranges and local variable ranges.
 */
public class InsnTarget extends Insn {
    public InsnTarget() {
        super(-1);
    }

    int size(int pc) {
        return 0;
    }

    void write(DataOutputStream dout) {
    }

    int stackEffect() {
        return 0;
    }

    boolean fallsThrough() {
        return true;
    }

    int localsEnd() {
        return 0;
    }

    void print(java.io.PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        out.println(offset + ": label");
    }

    public String toString() {
        return "label@" + offset;
    }
}
