package com.zenvenix.filter.classfile;

/** Helpers for building instructions. */
public class InsnUtils implements VMConstants {
    /** An instruction pushing the given string. */
    public static Insn stringConstant(String s, ConstantPool pool) {
        return Insn.create(ldc, pool.addString(s));
    }
}
