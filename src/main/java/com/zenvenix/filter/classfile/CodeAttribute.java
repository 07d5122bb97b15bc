/*
 * Serializes a method's Code attribute from a linked chain of instructions. write first lays out
 * the code, assigning offsets and widening branches until no more need it. It then follows every
 * reachable path to compute max_stack and max_locals, and writes the limits, the instruction
 * bytes, the exception table and the nested attributes behind the name index and a u4 length.
 * layout fills insns, indexes and codeLength, which computeLimits and write read, so it must run
 * first. The owning method must set argSlots before write is called.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Code attribute of a method. When written, the code is laid out (branches that need it are
 * widened), and max_stack and max_locals are computed from the code: the values given to the
 * constructor are kept as lower bounds.
 */
public class CodeAttribute extends ClassAttribute {
    public static final String expectedAttrName = "Code";

    /**
     * computeLimits only raises these two fields and never lowers them.
     */
    private int maxStack;
    private int maxLocals;
    private final Insn code;
    private final ExceptionTable exceptionTable;
    private final AttributeVector attributes;
    /** Local slots taken by the arguments (this included); set by the owning ClassMethod. */
    int argSlots;

    /**
     * Filled by layout and read by computeLimits, write and print.
     */
    private List<Insn> insns;
    /**
     * An identity map, because instructions are matched as objects, not by equals; it gives each
     * instruction's position in insns.
     */
    private Map<Insn, Integer> indexes;
    private int codeLength;

    public CodeAttribute(ConstUtf8 attrName, int maxStack, int maxLocals, Insn code,
            ExceptionTable exceptionTable, AttributeVector attributes) {
        super(attrName);
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.code = code;
        this.exceptionTable = exceptionTable;
        this.attributes = attributes;
    }

    /** The pool is not needed here: each instruction holds its own constants. */
    public CodeAttribute(ConstUtf8 attrName, int maxStack, int maxLocals, Insn code,
            ExceptionTable exceptionTable, AttributeVector attributes, ConstantPool pool) {
        this(attrName, maxStack, maxLocals, code, exceptionTable, attributes);
    }

    /** Assigns offsets, widening branches until every branch reaches its target. */
    private void layout() {
        // Rebuilt on every call, so write and print each see the current instruction chain.
        insns = new ArrayList<Insn>();
        indexes = new IdentityHashMap<Insn, Integer>();
        for (Insn i = code; i != null; i = i.next) {
            indexes.put(i, insns.size());
            insns.add(i);
        }
        boolean changed = true;
        // Widening a branch makes it longer, which shifts later offsets and can push another
        // branch out of range, so offsets are recomputed until a pass widens nothing; size gets
        // the offset because a length may depend on position.
        while (changed) {
            int pc = 0;
            for (Insn i : insns) {
                i.offset = pc;
                pc += i.size(pc);
            }
            codeLength = pc;
            changed = false;
            for (Insn i : insns) {
                if (i instanceof InsnTargetOp && ((InsnTargetOp) i).widenIfNeeded()) {
                    changed = true;
                }
            }
        }
        // The class file format requires code_length to be nonzero and below 65536.
        if (codeLength == 0 || codeLength > 0xFFFF) {
            throw new InsnError("Invalid code length " + codeLength);
        }
    }

    private int indexOf(InsnTarget target) {
        Integer index = indexes.get(target);
        // A target that is not one of this method's instructions, such as a label from another
        // method, has no index.
        if (index == null) {
            throw new InsnError("Label is not in the code of this method");
        }
        return index;
    }

    /**
     * Follows every path through the code from the start and from each handler, tracking the
     * stack depth, which must be the same on all paths reaching an instruction.
     */
    private void computeLimits() {
        // work is a stack of indexes still to visit. An index is pushed only when its depth
        // changes from -1 to a value, so each one is pushed at most once and n entries suffice.
        int n = insns.size();
        int[] depth = new int[n];
        java.util.Arrays.fill(depth, -1);
        int[] work = new int[n];
        int pending = 0;
        int max = 0;
        // -1 marks an instruction not yet reached; the first instruction starts with an empty
        // stack.
        depth[0] = 0;
        work[pending++] = 0;
        for (Enumeration<ExceptionRange> e = exceptionTable.ranges(); e.hasMoreElements();) {
            ExceptionRange range = e.nextElement();
            // Start and end are looked up only to check that they belong to this code.
            indexOf(range.start());
            indexOf(range.end());
            int h = indexOf(range.handler());
            // A handler starts with just the exception on the stack.
            if (depth[h] == -1) {
                depth[h] = 1;
                work[pending++] = h;
                max = Math.max(max, 1);
            } else if (depth[h] != 1) {
                throw new InsnError("Inconsistent stack depth at handler " + range.handler().offset);
            }
        }
        // max_locals starts at the argument slots and grows to the highest localsEnd of any
        // instruction, reachable or not.
        int locals = argSlots;
        for (Insn i : insns) {
            locals = Math.max(locals, i.localsEnd());
        }
        while (pending > 0) {
            int index = work[--pending];
            Insn insn = insns.get(index);
            // Example: an instruction reached at depth 2 with a stack effect of -1 leaves depth 1
            // for its targets and its successor.
            int after = depth[index] + insn.stackEffect();
            if (after < 0) {
                throw new InsnError("Stack underflow at " + insn.offset + ": " + insn);
            }
            max = Math.max(max, after);
            InsnTarget[] targets = insn.branchTargets();
            if (targets != null) {
                for (InsnTarget t : targets) {
                    int ti = indexOf(t);
                    if (depth[ti] == -1) {
                        depth[ti] = after;
                        work[pending++] = ti;
                    } else if (depth[ti] != after) {
                        throw new InsnError("Inconsistent stack depth at " + t.offset);
                    }
                }
            }
            if (insn.fallsThrough()) {
                // Falling through from the last instruction would run past the end of the code, so
                // it is rejected.
                if (index + 1 == n) {
                    throw new InsnError("Control falls off the end of the code");
                }
                // After a jsr the subroutine has taken its return address off again.
                int next = (insn.opcode == VMConstants.jsr || insn.opcode == VMConstants.jsr_w) ? depth[index] : after;
                if (depth[index + 1] == -1) {
                    depth[index + 1] = next;
                    work[pending++] = index + 1;
                } else if (depth[index + 1] != next) {
                    throw new InsnError("Inconsistent stack depth at " + insns.get(index + 1).offset);
                }
            }
        }
        // Example: if the constructor was given maxStack 4 and the paths need only 2, the value 4
        // is kept.
        maxStack = Math.max(maxStack, max);
        maxLocals = Math.max(maxLocals, locals);
    }

    void write(DataOutputStream dout) throws IOException {
        layout();
        computeLimits();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeShort(maxStack);
        body.writeShort(maxLocals);
        body.writeInt(codeLength);
        for (Insn i : insns) {
            i.write(body);
        }
        // The 8 counts max_stack, max_locals and code_length; a mismatch means an instruction
        // wrote a different number of bytes than layout counted.
        if (body.size() != 8 + codeLength) {
            throw new InsnError("Code size mismatch");
        }
        exceptionTable.write(body);
        attributes.write(body);
        body.flush();
        dout.writeShort(attrName().getIndex());
        dout.writeInt(bytes.size());
        bytes.writeTo(dout);
    }

    void print(PrintStream out, int indent) {
        // print lays out the code but does not compute limits, so it shows the constructor values
        // for max_stack and max_locals until a write has run.
        layout();
        ClassPrint.spaces(out, indent);
        out.println("Code: max_stack " + maxStack + ", max_locals " + maxLocals + ", length " + codeLength);
        for (Insn i : insns) {
            i.print(out, indent + 2);
        }
        exceptionTable.print(out, indent + 2);
        attributes.print(out, indent + 2);
    }
}
