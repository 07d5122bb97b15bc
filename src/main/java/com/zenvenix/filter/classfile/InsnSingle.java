/*
 * An opcode with no operand: always one byte, written as the opcode alone, with stack effect and
 * fall-through taken from Insn.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** An instruction without operand. */
class InsnSingle extends Insn {
    InsnSingle(int opcode) {
        super(opcode);
    }

    int size(int pc) {
        return 1;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(opcode);
    }
}
