/*
 * Holds an int operand that is range-checked on construction according to the opcode: bipush and
 * sipush by signed byte and short, newarray by array type code, and local slots by 0 to 65535.
 * Slots above 255 are written with the wide prefix.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** An instruction with a number operand: a local slot, bipush, sipush or newarray. */
class InsnIntOp extends Insn {
    private final int operand;

    InsnIntOp(int opcode, int operand) {
        super(opcode);
        int min;
        int max;
        if (opcode == bipush) {
            min = Byte.MIN_VALUE;
            max = Byte.MAX_VALUE;
        } else if (opcode == sipush) {
            min = Short.MIN_VALUE;
            max = Short.MAX_VALUE;
        } else if (opcode == newarray) {
            // T_BOOLEAN (4) to T_LONG (11)
            min = 4;
            max = 11;
        } else {
            // Every other opcode of this operand kind is a local load, a store or ret, whose slot
            // must fit an unsigned 16-bit index.
            min = 0;
            max = 0xFFFF;
        }
        if (operand < min || operand > max) {
            throw new InsnError("Operand " + operand + " out of range for " + opcNames[opcode]);
        }
        this.operand = operand;
    }

    private boolean isLocal() {
        return opcode != bipush && opcode != sipush && opcode != newarray;
    }

    int size(int pc) {
        if (opcode == sipush) {
            return 3;
        }
        // A slot above 255 needs the wide prefix and a 2-byte index.
        return isLocal() && operand > 0xFF ? 4 : 2;
    }

    void write(DataOutputStream dout) throws IOException {
        if (isLocal() && operand > 0xFF) {
            dout.writeByte(wide);
            dout.writeByte(opcode);
            dout.writeShort(operand);
        } else {
            dout.writeByte(opcode);
            if (opcode == sipush) {
                dout.writeShort(operand);
            } else {
                // bipush, newarray and narrow slots take one byte; writeByte keeps the low 8 bits,
                // so bipush -1 is written as 0xFF.
                dout.writeByte(operand);
            }
        }
    }

    int localsEnd() {
        if (!isLocal()) {
            return 0;
        }
        boolean twoSlots = opcode == lload || opcode == dload || opcode == lstore || opcode == dstore;
        // For example, a long or double local at slot 5 ends at 7.
        return operand + (twoSlots ? 2 : 1);
    }

    String operandString() {
        return " " + operand;
    }
}
