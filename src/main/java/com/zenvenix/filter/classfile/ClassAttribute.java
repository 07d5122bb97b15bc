package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An attribute of a class, field, method or Code attribute. Each kind writes itself, name index
 * and length included.
 */
public abstract class ClassAttribute {
    private final ConstUtf8 attributeName;

    public ClassAttribute(ConstUtf8 attributeName) {
        this.attributeName = attributeName;
    }

    public ConstUtf8 attrName() {
        return attributeName;
    }

    abstract void write(DataOutputStream dout) throws IOException;

    abstract void print(PrintStream out, int indent);
}
