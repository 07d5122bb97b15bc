/*
 * Builds a lookupswitch from keys and targets given in any order, copying them and sorting them in
 * pairs on construction and rejecting equal keys. Its size depends on the offset it is laid out
 * at, because of the alignment padding. write emits each jump as a displacement from the
 * instruction's own offset.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A lookupswitch: jumps to the target of the matching key, else to the default target. */
public class InsnLookupSwitch extends Insn {
    private final InsnTarget defaultTarget;
    private final int[] matches;
    private final InsnTarget[] targets;

    /** The keys need not be sorted; they must differ. */
    public InsnLookupSwitch(InsnTarget defaultTarget, int[] matches, InsnTarget[] targets) {
        super(lookupswitch);
        // Keys and targets pair up by position, so their lengths must match.
        if (matches.length != targets.length) {
            throw new InsnError("lookupswitch: " + matches.length + " keys but " + targets.length + " targets");
        }
        this.defaultTarget = defaultTarget;
        this.matches = matches.clone();
        this.targets = targets.clone();
        // The class file needs the pairs in ascending key order.
        for (int i = 1; i < this.matches.length; i++) {
            // Insertion sort that moves each key together with its target. A duplicate always
            // meets its equal while moving left, because it only stops before a smaller key.
            for (int j = i; j > 0 && this.matches[j - 1] >= this.matches[j]; j--) {
                if (this.matches[j - 1] == this.matches[j]) {
                    throw new InsnError("lookupswitch: duplicate key " + this.matches[j]);
                }
                int m = this.matches[j];
                this.matches[j] = this.matches[j - 1];
                this.matches[j - 1] = m;
                InsnTarget t = this.targets[j];
                this.targets[j] = this.targets[j - 1];
                this.targets[j - 1] = t;
            }
        }
    }

    /** Padding after the opcode so that the operands start at a multiple of 4. */
    private static int padding(int pc) {
        // Example: at pc 5 the operands would start at 6, so 2 padding bytes move them to 8.
        return (4 - (pc + 1) % 4) % 4;
    }

    int size(int pc) {
        // The opcode, the padding, and the default offset and pair count (4 bytes each), then 8
        // bytes per key and offset pair.
        return 1 + padding(pc) + 8 + 8 * matches.length;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(opcode);
        for (int i = padding(offset); i > 0; i--) {
            dout.writeByte(0);
        }
        dout.writeInt(defaultTarget.offset - offset);
        dout.writeInt(matches.length);
        for (int i = 0; i < matches.length; i++) {
            dout.writeInt(matches[i]);
            dout.writeInt(targets[i].offset - offset);
        }
    }

    InsnTarget[] branchTargets() {
        InsnTarget[] all = new InsnTarget[targets.length + 1];
        // Default target first, then the case targets in sorted key order.
        all[0] = defaultTarget;
        System.arraycopy(targets, 0, all, 1, targets.length);
        return all;
    }

    String operandString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < matches.length; i++) {
            sb.append(' ').append(matches[i]).append(':').append(targets[i].offset);
        }
        return sb.append(" default:").append(defaultTarget.offset).toString();
    }
}
