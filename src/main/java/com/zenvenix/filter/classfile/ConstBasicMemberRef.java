/*
 * Stores the class entry and the name-and-type entry shared by field, method and interface method
 * references, and writes them after the tag that the subclass supplies.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** Common part of field, method and interface method references. */
public abstract class ConstBasicMemberRef extends ConstBasic {
    private final ConstClass className;
    private final ConstNameAndType nameAndType;

    ConstBasicMemberRef(ConstClass className, ConstNameAndType nameAndType) {
        this.className = className;
        this.nameAndType = nameAndType;
    }

    public ConstClass className() {
        return className;
    }

    public ConstNameAndType nameAndType() {
        return nameAndType;
    }

    void write(DataOutputStream dout) throws IOException {
        // Both referenced entries must already have their pool indexes.
        dout.writeByte(tag());
        dout.writeShort(className.getIndex());
        dout.writeShort(nameAndType.getIndex());
    }

    public String toString() {
        // substring(5) drops the Const prefix, so a ConstMethodRef prints as MethodRef(a/b/C.run
        // ()V).
        return getClass().getSimpleName().substring(5) + "(" + className.asString() + "."
                + nameAndType.name().asString() + " " + nameAndType.signature().asString() + ")";
    }
}
