package com.zenvenix.filter.classfile;

import java.util.HashMap;
import java.util.Map;

/**
 * What reading the attributes of a Code attribute needs: the constant pool, and one InsnTarget per
 * code offset so that offsets read in several places end up at the same label.
 */
public class CodeEnv {
    private final ConstantPool pool;
    private final Map<Integer, InsnTarget> targets = new HashMap<Integer, InsnTarget>();

    public CodeEnv(ConstantPool pool) {
        this.pool = pool;
    }

    public ConstantPool pool() {
        return pool;
    }

    public InsnTarget getTarget(int offset) {
        InsnTarget target = targets.get(offset);
        if (target == null) {
            target = new InsnTarget();
            target.offset = offset;
            targets.put(offset, target);
        }
        return target;
    }
}
