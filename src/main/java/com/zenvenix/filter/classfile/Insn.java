package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * One instruction of a method's code, kept in a doubly linked list. A method's code is the list
 * that starts at the Insn given to its CodeAttribute. Offsets are assigned when the code is laid
 * out for writing.
 */
public abstract class Insn implements VMConstants {
    /** Marks the opcodes whose stack effect depends on the operand. */
    static final int VAR = 99;

    /** Net change of the operand stack depth (in slots) of each opcode. */
    private static final int[] stackDelta = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 2, 2, 1, 1, VAR, VAR,
        VAR, 1, 2, 1, 2, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2,
        2, 2, 1, 1, 1, 1, -1, 0, -1, 0, -1, -1, -1, -1, -1, -2, -1, -2, -1, -1,
        -1, -1, -1, -2, -2, -2, -2, -1, -1, -1, -1, -2, -2, -2, -2, -1, -1, -1, -1, -3,
        -4, -3, -4, -3, -3, -3, -3, -1, -2, 1, 1, 1, 2, 2, 2, 0, -1, -2, -1, -2,
        -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, 0, 0, 0, 0,
        -1, -1, -1, -1, -1, -1, -1, -2, -1, -2, -1, -2, 0, 1, 0, 1, -1, -1, 0, 0,
        1, 1, -1, 0, -1, 0, 0, 0, -3, -1, -1, -3, -3, -1, -1, -1, -1, -1, -1, -2,
        -2, -2, -2, -2, -2, -2, -2, 0, 1, 0, -1, -1, -1, -2, -1, -2, -1, 0, VAR, VAR,
        VAR, VAR, VAR, VAR, VAR, VAR, VAR, 1, 0, 0, 0, -1, 0, 0, -1, -1, VAR, VAR, -1, -1,
        0, 1
    };

    /** Operand kinds of the create methods. */
    static final int OP_NONE = 0, OP_CONST = 1, OP_TARGET = 2, OP_INT = 3, OP_OTHER = 4;

    final int opcode;
    Insn prev;
    Insn next;
    /** Offset in the code, set by the layout of the owning CodeAttribute; -1 before. */
    int offset = -1;

    Insn(int opcode) {
        this.opcode = opcode;
    }

    public int opcode() {
        return opcode;
    }

    public Insn next() {
        return next;
    }

    public Insn prev() {
        return prev;
    }

    public int offset() {
        return offset;
    }

    /**
     * Inserts the list that starts at insn after this instruction and returns the last
     * instruction of that list, so that calls chain.
     */
    public Insn append(Insn insn) {
        if (insn.prev != null) {
            throw new InsnError("Instruction is already in a list: " + insn);
        }
        Insn last = insn;
        while (last.next != null) {
            last = last.next;
        }
        last.next = next;
        if (next != null) {
            next.prev = last;
        }
        next = insn;
        insn.prev = this;
        return last;
    }

    /** An instruction without operand. */
    public static Insn create(int opcode) {
        checkKind(opcode, OP_NONE);
        return new InsnSingle(opcode);
    }

    /** An instruction on a constant: ldc, field access, invoke, new, anewarray, checkcast, instanceof. */
    public static Insn create(int opcode, ConstBasic operand) {
        checkKind(opcode, OP_CONST);
        return new InsnConstOp(opcode, operand);
    }

    /** A branch. */
    public static Insn create(int opcode, InsnTarget target) {
        checkKind(opcode, OP_TARGET);
        if (target == null) {
            throw new InsnError("No branch target for " + opcNames[opcode]);
        }
        return new InsnTargetOp(opcode, target);
    }

    /** An instruction on a number: a local slot, bipush, sipush or newarray. */
    public static Insn create(int opcode, int operand) {
        checkKind(opcode, OP_INT);
        return new InsnIntOp(opcode, operand);
    }

    static int operandKind(int opcode) {
        if ((opcode >= iload && opcode <= aload) || (opcode >= istore && opcode <= astore)
                || opcode == ret || opcode == bipush || opcode == sipush || opcode == newarray) {
            return OP_INT;
        }
        if ((opcode >= ldc && opcode <= ldc2_w) || (opcode >= getstatic && opcode <= invokeinterface)
                || opcode == New || opcode == anewarray || opcode == checkcast || opcode == Instanceof) {
            return OP_CONST;
        }
        if ((opcode >= ifeq && opcode <= jsr) || (opcode >= ifnull && opcode <= jsr_w)) {
            return OP_TARGET;
        }
        if (opcode == iinc || opcode == tableswitch || opcode == lookupswitch || opcode == invokedynamic
                || opcode == wide || opcode == multianewarray) {
            return OP_OTHER;
        }
        return OP_NONE;
    }

    private static void checkKind(int opcode, int kind) {
        if (opcode < 0 || opcode >= opcNames.length) {
            throw new InsnError("Invalid opcode: " + opcode);
        }
        if (operandKind(opcode) != kind) {
            throw new InsnError("Wrong operand for " + opcNames[opcode]);
        }
    }

    /** Size in bytes when the instruction starts at offset pc. */
    abstract int size(int pc);

    /** Writes the instruction, laid out at this.offset. */
    abstract void write(DataOutputStream dout) throws IOException;

    /** Net change of the stack depth; for jsr the depth at the subroutine. */
    int stackEffect() {
        return stackDelta[opcode];
    }

    /** Whether control can go on to the next instruction. */
    boolean fallsThrough() {
        switch (opcode) {
            case Goto: case goto_w: case ret: case tableswitch: case lookupswitch:
            case ireturn: case lreturn: case freturn: case dreturn: case areturn: case Return:
            case athrow:
                return false;
            default:
                return true;
        }
    }

    /** The labels that the instruction may jump to. */
    InsnTarget[] branchTargets() {
        return null;
    }

    /** One past the highest local slot that the instruction uses. */
    int localsEnd() {
        int slot;
        int type;
        if (opcode >= iload_0 && opcode <= aload_3) {
            slot = (opcode - iload_0) % 4;
            type = (opcode - iload_0) / 4;
        } else if (opcode >= istore_0 && opcode <= astore_3) {
            slot = (opcode - istore_0) % 4;
            type = (opcode - istore_0) / 4;
        } else {
            return 0;
        }
        // Types in opcode order: int, long, float, double, reference; long and double take 2 slots.
        return slot + (type == 1 || type == 3 ? 2 : 1);
    }

    /** The operand as printed after the mnemonic. */
    String operandString() {
        return "";
    }

    void print(PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        out.println(offset + ": " + opcNames[opcode] + operandString());
    }

    public String toString() {
        return opcNames[opcode] + operandString();
    }
}
