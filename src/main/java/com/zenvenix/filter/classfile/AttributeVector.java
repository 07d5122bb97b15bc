package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/** The attributes of a class, field, method or Code attribute, written as a u2 count and the attributes. */
public class AttributeVector {
    private final Vector<ClassAttribute> attributes = new Vector<ClassAttribute>();

    public void addElement(ClassAttribute attr) {
        attributes.addElement(attr);
    }

    public Enumeration<ClassAttribute> elements() {
        return attributes.elements();
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeShort(attributes.size());
        for (ClassAttribute attr : attributes) {
            attr.write(dout);
        }
    }

    void print(PrintStream out, int indent) {
        for (ClassAttribute attr : attributes) {
            attr.print(out, indent);
        }
    }
}
