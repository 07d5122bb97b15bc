package com.zenvenix.filter.classfile;

/** Thrown for code that cannot be made into a valid method body. */
public class InsnError extends RuntimeException {
    public InsnError(String message) {
        super(message);
    }
}
