/*
 * Builds and writes instructions whose operand is a pool entry, checking on construction that the
 * entry's kind fits the opcode. The opcode actually written depends on the entry's pool index and
 * slot count, so both size and write need that index set before layout. The stack effects of field
 * and invoke instructions come from the member descriptor through Descriptor.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An instruction on a constant pool entry. ldc is written as ldc_w when the index does not fit
 * in a byte, and as ldc2_w for a long or double.
 */
class InsnConstOp extends Insn {
    private final ConstBasic operand;

    InsnConstOp(int opcode, ConstBasic operand) {
        super(opcode);
        if (!accepts(opcode, operand)) {
            throw new InsnError(opcNames[opcode] + " cannot take the constant " + operand);
        }
        this.operand = operand;
    }

    private static boolean accepts(int opcode, ConstBasic c) {
        switch (opcode) {
            case ldc: case ldc_w:
                // ldc also takes long and double here because writtenOpcode turns it into ldc2_w
                // for two-slot entries.
                return c instanceof ConstInteger || c instanceof ConstFloat || c instanceof ConstString
                        || c instanceof ConstClass || c instanceof ConstLong || c instanceof ConstDouble;
            case ldc2_w:
                return c instanceof ConstLong || c instanceof ConstDouble;
            case getstatic: case putstatic: case getfield: case putfield:
                return c instanceof ConstFieldRef;
            case invokevirtual: case invokespecial: case invokestatic:
                return c instanceof ConstMethodRef;
            case invokeinterface:
                return c instanceof ConstInterfaceMethodRef;
            default:
                // new, anewarray, checkcast, instanceof
                return c instanceof ConstClass;
        }
    }

    public ConstBasic value() {
        return operand;
    }

    private boolean isLdc() {
        return opcode == ldc || opcode == ldc_w || opcode == ldc2_w;
    }

    /** The opcode actually written. */
    private int writtenOpcode() {
        if (!isLdc()) {
            return opcode;
        }
        if (operand.slots() == 2) {
            return ldc2_w;
        }
        // For example, a plain ldc on index 300 is written as ldc_w, while an ldc_w request stays
        // ldc_w even for a small index.
        return opcode == ldc && operand.getIndex() <= 0xFF ? ldc : ldc_w;
    }

    int size(int pc) {
        int op = writtenOpcode();
        // Sizes are 2 bytes for ldc, 5 for invokeinterface (index, count byte, zero byte) and 3
        // for every other form.
        return op == ldc ? 2 : op == invokeinterface ? 5 : 3;
    }

    void write(DataOutputStream dout) throws IOException {
        int op = writtenOpcode();
        dout.writeByte(op);
        if (op == ldc) {
            dout.writeByte(operand.getIndex());
        } else {
            dout.writeShort(operand.getIndex());
        }
        if (op == invokeinterface) {
            // The count byte is the argument slots plus one for the receiver, e.g. 4 for the
            // descriptor (IJ)V.
            dout.writeByte(argSlots() + 1);
            dout.writeByte(0);
        }
    }

    private String signature() {
        // Only called for field and invoke opcodes, whose operand the constructor check limits to
        // field or method references.
        return ((ConstBasicMemberRef) operand).nameAndType().signature().asString();
    }

    private int argSlots() {
        return Descriptor.argSlots(signature());
    }

    int stackEffect() {
        switch (opcode) {
            case ldc: case ldc_w: case ldc2_w:
                return operand.slots();
            case getstatic:
                return Descriptor.slots(signature());
            case putstatic:
                return -Descriptor.slots(signature());
            case getfield:
                // getfield also pops the object reference, so a long field gives 2 - 1 = 1.
                return Descriptor.slots(signature()) - 1;
            case putfield:
                return -Descriptor.slots(signature()) - 1;
            case invokestatic:
                return Descriptor.returnSlots(signature()) - argSlots();
            case invokevirtual: case invokespecial: case invokeinterface:
                // The receiver adds one more pop: invokevirtual on (IJ)V gives 0 - 3 - 1 = -4.
                return Descriptor.returnSlots(signature()) - argSlots() - 1;
            default:
                return super.stackEffect();
        }
    }

    String operandString() {
        return " #" + operand.getIndex() + " " + operand;
    }
}
