/*
 * Holds one method's flags, name, descriptor and attributes. Writing the method first tells each
 * Code attribute among its attributes how many local slots the arguments take, then emits the
 * method entry in class file order.
 */
package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/** A method of a class file; its code is the CodeAttribute among its attributes. */
public class ClassMethod {
    /**
     * Only the static bit is tested, because it decides whether this takes a local slot.
     */
    private static final int ACC_STATIC = 0x0008;

    private final int accessFlags;
    private final ConstUtf8 name;
    private final ConstUtf8 descriptor;
    private final AttributeVector attributes;

    public ClassMethod(int accessFlags, ConstUtf8 name, ConstUtf8 descriptor, AttributeVector attributes) {
        this.accessFlags = accessFlags;
        this.name = name;
        this.descriptor = descriptor;
        this.attributes = attributes;
    }

    public ConstUtf8 name() {
        return name;
    }

    public ConstUtf8 descriptor() {
        return descriptor;
    }

    void write(DataOutputStream dout) throws IOException {
        // The arguments, and this for an instance method, occupy the first local slots.
        int argSlots = Descriptor.argSlots(descriptor.asString()) + ((accessFlags & ACC_STATIC) != 0 ? 0 : 1);
        for (Enumeration<ClassAttribute> e = attributes.elements(); e.hasMoreElements();) {
            ClassAttribute attr = e.nextElement();
            // This is set before the attributes are written because CodeAttribute.write uses
            // argSlots as the floor for max_locals.
            if (attr instanceof CodeAttribute) {
                ((CodeAttribute) attr).argSlots = argSlots;
            }
        }
        // An instance method counts one slot more than a static method with the same descriptor.
        dout.writeShort(accessFlags);
        dout.writeShort(name.getIndex());
        dout.writeShort(descriptor.getIndex());
        attributes.write(dout);
    }

    void print(PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        out.println("method " + name.asString() + descriptor.asString()
                + " access 0x" + Integer.toHexString(accessFlags));
        attributes.print(out, indent + 2);
    }
}
