/*
 * Builds a class in memory and serializes it. Each instance owns a new constant pool, and the this
 * and super class entries are added to it at construction. Callers append fields, methods and
 * class attributes. getBytes writes the header, the pool, the class data, the fields, the methods
 * and the attributes in class file order. Writing a method also lays out and checks its code, so
 * code errors show up as InsnError here. print gives a debug dump with the methods sorted by name.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * A class file built in memory. It is written as version 49.0, which the VM verifies without
 * stack map frames.
 */
public class ClassFile implements VMConstants {
    public static final int magic = 0xCAFEBABE;
    public static final int majorVersion = 49;
    public static final int minorVersion = 0;

    private final ConstantPool pool = new ConstantPool();
    private int accessFlags;
    private final ConstClass thisClass;
    private final ConstClass superClass;
    private final Vector<ClassField> fields = new Vector<ClassField>();
    private final Vector<ClassMethod> methods = new Vector<ClassMethod>();
    private final AttributeVector attributes = new AttributeVector();

    /** Class names are in VM form, e.g. java/lang/Object. */
    public ClassFile(String className, String superName) {
        // Both class entries get their pool indexes here, before any field or method exists.
        thisClass = pool.addClass(className);
        superClass = pool.addClass(superName);
    }

    public ConstantPool pool() {
        return pool;
    }

    public int access() {
        return accessFlags;
    }

    public void setAccessFlags(int flags) {
        accessFlags = flags;
    }

    public ConstClass className() {
        return thisClass;
    }

    public AttributeVector attributes() {
        return attributes;
    }

    public void addField(ClassField field) {
        fields.addElement(field);
    }

    public void addMethod(ClassMethod method) {
        methods.addElement(method);
    }

    /**
     * The class file bytes.
     * @throws InsnError if a method's code is invalid
     */
    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bytes);
        dout.writeInt(magic);
        dout.writeShort(minorVersion);
        dout.writeShort(majorVersion);
        // The pool is written before the fields and methods, so every entry they refer to must
        // already be in it.
        pool.write(dout);
        dout.writeShort(accessFlags);
        dout.writeShort(thisClass.getIndex());
        dout.writeShort(superClass.getIndex());
        // no interfaces
        dout.writeShort(0);
        dout.writeShort(fields.size());
        for (ClassField field : fields) {
            field.write(dout);
        }
        dout.writeShort(methods.size());
        for (ClassMethod method : methods) {
            method.write(dout);
        }
        attributes.write(dout);
        dout.flush();
        return bytes.toByteArray();
    }

    /** Prints the class for debugging, methods in name order. */
    public void print(PrintStream out) {
        out.println("class " + thisClass.asString() + " extends " + superClass.asString()
                + " access 0x" + Integer.toHexString(accessFlags));
        out.println("constant pool:");
        pool.print(out, 2);
        for (ClassField field : fields) {
            field.print(out, 2);
        }
        // A copy is sorted, so the methods are still written in the order they were added.
        ClassMethod[] sorted = methods.toArray(new ClassMethod[methods.size()]);
        new MethodArraySorter(sorted).sortArray();
        for (ClassMethod method : sorted) {
            method.print(out, 2);
        }
        attributes.print(out, 2);
    }
}
