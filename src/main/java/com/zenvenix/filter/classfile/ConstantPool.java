package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The constant pool of a class file. Each add method returns the existing entry when an equal one
 * was added before; otherwise the new entry takes the next free index (index 0 is never used, and
 * long and double entries take two indexes).
 */
public class ConstantPool {
    /** Entry at each index; null at 0 and after each long or double. */
    private final Vector<ConstBasic> entries = new Vector<ConstBasic>();
    private final Map<String, ConstBasic> byKey = new HashMap<String, ConstBasic>();

    public ConstantPool() {
        entries.addElement(null);
    }

    /** The entry at the given index, or null for an unused index. */
    public ConstBasic constantAt(int index) {
        return entries.elementAt(index);
    }

    /** Number of indexes in use, 0 included: the constant_pool_count of the class file. */
    public int nEntries() {
        return entries.size();
    }

    public ConstUtf8 addUtf8(String s) {
        String key = "1 " + s;
        ConstUtf8 c = (ConstUtf8) byKey.get(key);
        return c != null ? c : (ConstUtf8) add(key, new ConstUtf8(s));
    }

    public ConstClass addClass(String vmName) {
        String key = "7 " + vmName;
        ConstClass c = (ConstClass) byKey.get(key);
        return c != null ? c : (ConstClass) add(key, new ConstClass(addUtf8(vmName)));
    }

    public ConstString addString(String s) {
        String key = "8 " + s;
        ConstString c = (ConstString) byKey.get(key);
        return c != null ? c : (ConstString) add(key, new ConstString(addUtf8(s)));
    }

    public ConstInteger addInteger(int value) {
        String key = "3 " + value;
        ConstInteger c = (ConstInteger) byKey.get(key);
        return c != null ? c : (ConstInteger) add(key, new ConstInteger(value));
    }

    public ConstFloat addFloat(float value) {
        // Keyed by bits so that 0.0f and -0.0f (equal as numbers) stay apart.
        String key = "4 " + Float.floatToRawIntBits(value);
        ConstFloat c = (ConstFloat) byKey.get(key);
        return c != null ? c : (ConstFloat) add(key, new ConstFloat(value));
    }

    public ConstLong addLong(long value) {
        String key = "5 " + value;
        ConstLong c = (ConstLong) byKey.get(key);
        return c != null ? c : (ConstLong) add(key, new ConstLong(value));
    }

    public ConstDouble addDouble(double value) {
        String key = "6 " + Double.doubleToRawLongBits(value);
        ConstDouble c = (ConstDouble) byKey.get(key);
        return c != null ? c : (ConstDouble) add(key, new ConstDouble(value));
    }

    public ConstNameAndType addNameAndType(String name, String signature) {
        String key = "12 " + name + " " + signature;
        ConstNameAndType c = (ConstNameAndType) byKey.get(key);
        return c != null ? c
                : (ConstNameAndType) add(key, new ConstNameAndType(addUtf8(name), addUtf8(signature)));
    }

    public ConstFieldRef addFieldRef(String className, String name, String signature) {
        String key = "9 " + className + " " + name + " " + signature;
        ConstFieldRef c = (ConstFieldRef) byKey.get(key);
        return c != null ? c : (ConstFieldRef) add(key,
                new ConstFieldRef(addClass(className), addNameAndType(name, signature)));
    }

    public ConstMethodRef addMethodRef(String className, String name, String signature) {
        String key = "10 " + className + " " + name + " " + signature;
        ConstMethodRef c = (ConstMethodRef) byKey.get(key);
        return c != null ? c : (ConstMethodRef) add(key,
                new ConstMethodRef(addClass(className), addNameAndType(name, signature)));
    }

    public ConstInterfaceMethodRef addInterfaceMethodRef(String className, String name, String signature) {
        String key = "11 " + className + " " + name + " " + signature;
        ConstInterfaceMethodRef c = (ConstInterfaceMethodRef) byKey.get(key);
        return c != null ? c : (ConstInterfaceMethodRef) add(key,
                new ConstInterfaceMethodRef(addClass(className), addNameAndType(name, signature)));
    }

    private ConstBasic add(String key, ConstBasic c) {
        c.setIndex(entries.size());
        entries.addElement(c);
        if (c.slots() == 2) {
            entries.addElement(null);
        }
        byKey.put(key, c);
        return c;
    }

    void write(DataOutputStream dout) throws IOException {
        // constant_pool_count is a u2, so the highest usable index is 65534.
        if (entries.size() > 0xFFFF) {
            throw new IOException("Constant pool too large: " + entries.size() + " entries");
        }
        dout.writeShort(entries.size());
        for (int i = 1; i < entries.size(); i++) {
            ConstBasic c = entries.elementAt(i);
            if (c != null) {
                c.write(dout);
            }
        }
    }

    void print(PrintStream out, int indent) {
        for (int i = 1; i < entries.size(); i++) {
            ConstBasic c = entries.elementAt(i);
            if (c != null) {
                ClassPrint.spaces(out, indent);
                out.println("#" + i + " = " + c);
            }
        }
    }
}
