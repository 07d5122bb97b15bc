/*
 * Holds the annotations of a Runtime(In)VisibleAnnotations-style attribute and writes them out as
 * an attribute. readAnnotations is the parsing counterpart, returning a list that a subclass
 * constructor can take. getAnnotations hands out a read-only view of that list.
 */
package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Common part of the Runtime(In)VisibleAnnotations attributes: a u2 count followed by the
 * annotations.
 */
public abstract class AnnotationsAttribute extends ClassAttribute {
    private final List<Annotation> annotations;

    protected AnnotationsAttribute(ConstUtf8 attributeName, List<Annotation> annotations) {
        super(attributeName);
        this.annotations = annotations;
    }

    public List<Annotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }

    static List<Annotation> readAnnotations(DataInputStream din, ConstantPool cp) throws IOException {
        int count = din.readUnsignedShort();
        List<Annotation> result = new Vector<Annotation>();
        for (int i = 0; i < count; i++) {
            result.add(Annotation.read(din, cp));
        }
        return result;
    }

    void write(DataOutputStream dout) throws IOException {
        dout.writeShort(attrName().getIndex());
        // The body goes into a buffer first because its byte length has to be written before it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeShort(annotations.size());
        for (Annotation annotation : annotations) {
            annotation.write(body);
        }
        body.flush();
        // The u4 length counts only the body, not the six bytes of name index and length.
        dout.writeInt(bytes.size());
        bytes.writeTo(dout);
    }

    void print(PrintStream out, int indent) {
        ClassPrint.spaces(out, indent);
        StringBuilder sb = new StringBuilder();
        // Example: with two annotations this prints the attribute name, then (2):, then each
        // annotation followed by its closing brace.
        sb.append(attrName().asString()).append(" (").append(annotations.size()).append("):");
        for (Annotation annotation : annotations) {
            sb.append(' ');
            annotation.print(sb);
            sb.append('}');
        }
        out.println(sb);
    }
}
