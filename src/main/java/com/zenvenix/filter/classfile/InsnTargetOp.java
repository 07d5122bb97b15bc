package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A branch. When the target is farther than a 16-bit offset reaches, goto and jsr become goto_w
 * and jsr_w, and a conditional branch becomes the opposite condition jumping over a goto_w.
 */
class InsnTargetOp extends Insn {
    private final InsnTarget target;
    /** Set by the layout once the 16-bit form no longer reaches the target. */
    boolean wide;

    InsnTargetOp(int opcode, InsnTarget target) {
        super(opcode);
        this.target = target;
    }

    private boolean isConditional() {
        return opcode != Goto && opcode != jsr && opcode != goto_w && opcode != jsr_w;
    }

    int size(int pc) {
        if (opcode == goto_w || opcode == jsr_w) {
            return 5;
        }
        if (!wide) {
            return 3;
        }
        return isConditional() ? 8 : 5;
    }

    /** Switches to the wide form if the target is out of 16-bit reach; true if it switched. */
    boolean widenIfNeeded() {
        if (wide || opcode == goto_w || opcode == jsr_w) {
            return false;
        }
        int displacement = target.offset - offset;
        if (displacement < Short.MIN_VALUE || displacement > Short.MAX_VALUE) {
            wide = true;
            return true;
        }
        return false;
    }

    private static int opposite(int opcode) {
        if (opcode == ifnull || opcode == ifnonnull) {
            return ((opcode - ifnull) ^ 1) + ifnull;
        }
        // ifeq/ifne, iflt/ifge, ... if_acmpeq/if_acmpne come in pairs starting at even distances from ifeq.
        return ((opcode - ifeq) ^ 1) + ifeq;
    }

    void write(DataOutputStream dout) throws IOException {
        if (opcode == goto_w || opcode == jsr_w) {
            dout.writeByte(opcode);
            dout.writeInt(target.offset - offset);
        } else if (!wide) {
            dout.writeByte(opcode);
            dout.writeShort(target.offset - offset);
        } else if (!isConditional()) {
            dout.writeByte(opcode == Goto ? goto_w : jsr_w);
            dout.writeInt(target.offset - offset);
        } else {
            dout.writeByte(opposite(opcode));
            dout.writeShort(8);
            dout.writeByte(goto_w);
            dout.writeInt(target.offset - (offset + 3));
        }
    }

    InsnTarget[] branchTargets() {
        return new InsnTarget[] {target};
    }

    String operandString() {
        return " " + target.offset;
    }
}
