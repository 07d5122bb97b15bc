/*
 * Reads, writes and prints one annotation element value in class file form, setting only the
 * fields its tag calls for and leaving the others null. read dispatches on the tag byte: it
 * resolves constant pool indexes through the pool, recurses for arrays and hands nested
 * annotations to Annotation.read. write emits the same layout back, using the stored entries' pool
 * indexes. print renders a debug form.
 */
package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * The value of an annotation element. The tag says which part is set: a constant (B C D F I J S Z
 * s), an enum constant (e: type name and constant name), a class (c), a nested annotation (@) or
 * an array of values ([).
 */
public class AnnotationElementValue {
    private final char tag;
    /** The constant, the class name, or the enum type name. */
    private final ConstBasic constant;
    private final ConstUtf8 enumConstName;
    private final Annotation annotation;
    private final List<AnnotationElementValue> values;

    private AnnotationElementValue(char tag, ConstBasic constant, ConstUtf8 enumConstName,
            Annotation annotation, List<AnnotationElementValue> values) {
        this.tag = tag;
        this.constant = constant;
        this.enumConstName = enumConstName;
        this.annotation = annotation;
        this.values = values;
    }

    public char getTag() {
        return tag;
    }

    static AnnotationElementValue read(DataInputStream din, ConstantPool cp) throws IOException {
        char tag = (char) din.readUnsignedByte();
        switch (tag) {
            case 'B': case 'C': case 'D': case 'F': case 'I': case 'J': case 'S': case 'Z':
            case 's': case 'c':
                // Primitive, string and class values are each a single u2 pool index; the entry is
                // stored as it is, without checking that its kind matches the tag.
                return new AnnotationElementValue(tag, cp.constantAt(din.readUnsignedShort()), null, null, null);
            case 'e': {
                ConstBasic typeName = cp.constantAt(din.readUnsignedShort());
                // The cast throws ClassCastException if the second index does not name a ConstUtf8
                // entry.
                ConstUtf8 constName = (ConstUtf8) cp.constantAt(din.readUnsignedShort());
                return new AnnotationElementValue(tag, typeName, constName, null, null);
            }
            case '@':
                return new AnnotationElementValue(tag, null, null, Annotation.read(din, cp), null);
            case '[': {
                // The u2 count may be zero, which gives an empty list; each element is read
                // recursively, so arrays can nest.
                int count = din.readUnsignedShort();
                List<AnnotationElementValue> list = new Vector<AnnotationElementValue>();
                for (int i = 0; i < count; i++) {
                    list.add(read(din, cp));
                }
                return new AnnotationElementValue(tag, null, null, null, list);
            }
            default:
                throw new IOException("Invalid annotation element value tag: " + tag);
        }
    }

    /**
     * Mirrors read: the tag byte, then the nested annotation, or a u2 count and the elements, or
     * one or two u2 pool indexes.
     */
    void write(DataOutputStream dout) throws IOException {
        dout.writeByte(tag);
        if (tag == '@') {
            annotation.write(dout);
        } else if (tag == '[') {
            dout.writeShort(values.size());
            for (AnnotationElementValue value : values) {
                value.write(dout);
            }
        } else {
            dout.writeShort(constant.getIndex());
            if (tag == 'e') {
                dout.writeShort(enumConstName.getIndex());
            }
        }
    }

    void print(StringBuilder sb) {
        if (tag == '@') {
            annotation.print(sb);
            // The closing brace is appended after Annotation.print, just as
            // AnnotationsAttribute.print does.
            sb.append('}');
        } else if (tag == '[') {
            sb.append('[');
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                values.get(i).print(sb);
            }
            sb.append(']');
        } else {
            // Example: an int constant prints as I: followed by the entry's toString, such as
            // I:Integer(3); an enum value then adds a dot and the constant name.
            sb.append(tag).append(':').append(constant);
            if (tag == 'e') {
                sb.append('.').append(enumConstName.asString());
            }
        }
    }
}
