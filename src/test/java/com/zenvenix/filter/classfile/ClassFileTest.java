/*
 * Builds class files in memory from a ConstantPool, Insn chains and an ExceptionTable, loads them
 * through a ClassLoader subclass, and runs their methods by reflection. Each method body is a
 * linked chain that starts at an InsnTarget, with further InsnTargets marking branch and handler
 * destinations; addMethod wraps the chain in a Code attribute. getBytes lays out the code: far
 * branches must still reach their targets, and an inconsistent operand stack makes it throw
 * InsnError.
 */
package com.zenvenix.filter.classfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import org.junit.Test;

public class ClassFileTest implements VMConstants {

    static class Loader extends ClassLoader {
        /**
         * Exposes the protected defineClass so generated bytes can be turned into a Class.
         */
        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static void addMethod(ClassFile cf, int access, String name, String desc, Insn code, ExceptionTable etab) {
        ConstantPool pool = cf.pool();
        AttributeVector attrs = new AttributeVector();
        // max_stack and max_locals given as 0: the values written come from the code.
        attrs.addElement(new CodeAttribute(pool.addUtf8("Code"), 0, 0, code, etab, new AttributeVector()));
        cf.addMethod(new ClassMethod(access, pool.addUtf8(name), pool.addUtf8(desc), attrs));
    }

    /** static int sumTo(int n) { int s = 0; for (int i = 0; i <= n; i++) s += i; return s; } */
    private static Insn sumTo() {
        InsnTarget start = new InsnTarget();
        InsnTarget loop = new InsnTarget();
        InsnTarget end = new InsnTarget();
        // Local 0 is n, local 1 is s and local 2 is i. The loop exits to end when i > n, so n = 10
        // adds 0 through 10 to give 55, while n = -1 exits at once and returns 0.
        start.append(Insn.create(iconst_0)).append(Insn.create(istore, 1))
                .append(Insn.create(iconst_0)).append(Insn.create(istore, 2))
                .append(loop).append(Insn.create(iload_2)).append(Insn.create(iload_0))
                .append(Insn.create(if_icmpgt, end))
                .append(Insn.create(iload_1)).append(Insn.create(iload_2)).append(Insn.create(iadd))
                .append(Insn.create(istore, 1))
                .append(Insn.create(iload_2)).append(Insn.create(iconst_1)).append(Insn.create(iadd))
                .append(Insn.create(istore, 2))
                .append(Insn.create(Goto, loop))
                .append(end).append(Insn.create(iload_1)).append(Insn.create(ireturn));
        // Returns the head target; append returns the instruction appended, so each chain reads in
        // program order.
        return start;
    }

    @Test
    public void generatedClassLoadsAndRuns() throws Exception {
        ClassFile cf = new ClassFile("GenLoop", "java/lang/Object");
        cf.setAccessFlags(33);
        addMethod(cf, 9, "sumTo", "(I)I", sumTo(), new ExceptionTable());

        // static int pick(int k, Object o): -1 unless o is a String, then 10 for 1, 50 for 5, else 0
        ConstantPool pool = cf.pool();
        InsnTarget start = new InsnTarget();
        InsnTarget tryStart = new InsnTarget();
        InsnTarget tryEnd = new InsnTarget();
        InsnTarget handler = new InsnTarget();
        InsnTarget one = new InsnTarget();
        InsnTarget five = new InsnTarget();
        InsnTarget other = new InsnTarget();
        // The try range covers only the cast of o. A ClassCastException goes to handler, which
        // pops the exception and returns -1. Otherwise the lookup switch on k goes to one for 1,
        // to five for 5, and to other for anything else.
        start.append(tryStart).append(Insn.create(aload_1))
                .append(Insn.create(checkcast, pool.addClass("java/lang/String"))).append(Insn.create(pop))
                .append(Insn.create(Goto, tryEnd))
                .append(handler).append(Insn.create(pop)).append(Insn.create(iconst_m1)).append(Insn.create(ireturn))
                .append(tryEnd).append(Insn.create(iload_0))
                .append(new InsnLookupSwitch(other, new int[] {5, 1}, new InsnTarget[] {five, one}))
                .append(one).append(Insn.create(bipush, 10)).append(Insn.create(ireturn))
                .append(five).append(Insn.create(bipush, 50)).append(Insn.create(ireturn))
                .append(other).append(Insn.create(iconst_0)).append(Insn.create(ireturn));
        ExceptionTable etab = new ExceptionTable();
        etab.addElement(new ExceptionRange(tryStart, tryEnd, handler, pool.addClass("java/lang/ClassCastException")));
        addMethod(cf, 9, "pick", "(ILjava/lang/Object;)I", start, etab);

        Class<?> c = new Loader().define("GenLoop", cf.getBytes());
        Method sum = c.getMethod("sumTo", int.class);
        assertEquals(55, sum.invoke(null, 10));
        assertEquals(0, sum.invoke(null, -1));
        Method pick = c.getMethod("pick", int.class, Object.class);
        // pick(1, s) gives 10, pick(5, s) gives 50 and pick(3, s) gives 0; an Integer fails the
        // cast and gives -1.
        assertEquals(10, pick.invoke(null, 1, "s"));
        assertEquals(50, pick.invoke(null, 5, "s"));
        assertEquals(0, pick.invoke(null, 3, "s"));
        assertEquals(-1, pick.invoke(null, 1, Integer.valueOf(1)));
    }

    @Test
    public void farBranchesAreWidened() throws Exception {
        // static int far(int x) { return x == 0 ? 2 : 1; } with 40000 bytes of nop in between
        InsnTarget start = new InsnTarget();
        InsnTarget zero = new InsnTarget();
        Insn last = start.append(Insn.create(iload_0)).append(Insn.create(ifeq, zero));
        // 40000 one-byte nops put zero beyond the 32767-byte reach of a 16-bit branch offset, so
        // the ifeq must be encoded in a wider form for the class to load and jump correctly.
        for (int i = 0; i < 40000; i++) {
            last = last.append(Insn.create(nop));
        }
        last.append(Insn.create(iconst_1)).append(Insn.create(ireturn))
                .append(zero).append(Insn.create(iconst_2)).append(Insn.create(ireturn));
        ClassFile cf = new ClassFile("GenFar", "java/lang/Object");
        cf.setAccessFlags(33);
        addMethod(cf, 9, "far", "(I)I", start, new ExceptionTable());

        Method far = new Loader().define("GenFar", cf.getBytes()).getMethod("far", int.class);
        // x = 0 takes the far branch and returns 2; any other x falls through to 1.
        assertEquals(2, far.invoke(null, 0));
        assertEquals(1, far.invoke(null, 7));
    }

    @Test
    public void invalidCodeFailsWithInsnError() throws Exception {
        // an int result taken from an empty stack
        Insn underflow = new InsnTarget();
        underflow.append(Insn.create(ireturn));
        // the paths meeting at join carry 1 and 0 values
        InsnTarget join = new InsnTarget();
        Insn mismatch = new InsnTarget();
        mismatch.append(Insn.create(iload_0)).append(Insn.create(ifeq, join))
                .append(Insn.create(iconst_1)).append(join).append(Insn.create(Return));
        // Neither chain gets as far as loading: getBytes itself throws InsnError while laying out
        // the code.
        for (Insn code : new Insn[] {underflow, mismatch}) {
            ClassFile cf = new ClassFile("GenBad", "java/lang/Object");
            addMethod(cf, 9, "bad", "(I)I", code, new ExceptionTable());
            try {
                cf.getBytes();
                fail("InsnError expected");
            } catch (InsnError expected) {
            }
        }
        try {
            // A getfield given a class constant is refused when the instruction is created, before
            // any class file is written.
            Insn.create(getfield, new ClassFile("GenBad", "java/lang/Object").pool().addClass("java/lang/String"));
            fail("InsnError expected");
        } catch (InsnError expected) {
        }
    }
}
