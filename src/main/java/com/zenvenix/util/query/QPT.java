/*
 * Parses a query or index-path text and resolves every name, call and operator against the element
 * class and the free variables, building a tree of typed Expr nodes. The constructor builds the
 * whole tree eagerly, so type errors surface as QueryException before any code exists. Gen then
 * turns any Expr into JVM instructions that are appended after a given instruction, with constants
 * added to the ClassFile's pool. Generated code expects the element in local 1 and, in local 0,
 * the generated instance whose fields hold the free variables. Path uses PATH mode and reads the
 * root's result type and getThisClass.
 */
package com.zenvenix.util.query;

import com.zenvenix.IPersistent;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.parser.Node;
import com.zenvenix.util.query.parser.ParseException;
import com.zenvenix.util.query.parser.Parser;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Query parse tree: a query expression parsed and type-checked against an element class and
 * free variables, whose expressions MethodsGenerator compiles. A name is a free variable if one
 * is declared with it, else a field of the element; calls without a target are methods of the
 * element. Numbers compare as in Java after binary numeric promotion (wrappers unboxed); ==
 * and != on other objects compare with equals, so strings compare by value; &lt;, &lt;=, &gt;,
 * &gt;= on objects use compareTo. A null met while following a path (or a null operand of a
 * numeric or compareTo comparison) makes the enclosing comparison false.
 */
public class QPT implements VMConstants {
    /** Modes: a boolean predicate on the element, or an index path (a.b.c) of the element. */
    public static final int PREDICATE = 1, PATH = 2;

    /**
     * PRIMITIVES and WRAPPERS are parallel arrays: entry i of one pairs with entry i of the other,
     * which primitive and wrapper rely on.
     */
    private static final Class[] PRIMITIVES = {boolean.class, byte.class, char.class,
        short.class, int.class, long.class, float.class, double.class};
    private static final Class[] WRAPPERS = {Boolean.class, Byte.class, Character.class,
        Short.class, Integer.class, Long.class, Float.class, Double.class};

    public final Class elementType;
    public final FreeVariables freeVariables;
    private final String text;
    private final Expr root;

    /**
     * The element class must be public because generated code names it directly. A null fv becomes
     * an empty set, so every bare name is resolved as an element field. PATH mode adds no check
     * here.
     */
    public QPT(Class elementType, String text, FreeVariables fv, int mode) {
        if (!Modifier.isPublic(elementType.getModifiers())) {
            throw new QueryException("The element class " + elementType.getName() + " is not public");
        }
        this.elementType = elementType;
        this.freeVariables = fv == null ? new FreeVariables() : fv;
        this.text = text;
        Node node;
        try {
            node = new Parser(text).parse();
        } catch (ParseException e) {
            throw new QueryException("Invalid query \"" + text + "\": " + e.getMessage(), e);
        }
        root = new Expr(node);
        // primitive also maps Boolean to boolean, so a Boolean-typed root passes this check.
        if (mode == PREDICATE) {
            if (primitive(root.type) != boolean.class) {
                throw error(node, "The query is not a boolean expression");
            }
            root.condition = true;
        }
    }

    public Expr getRoot() {
        return root;
    }

    private QueryException error(Node n, String message) {
        return new QueryException(message + " at line " + n.token.beginLine + ", column "
                + n.token.beginColumn + " of \"" + text + "\"");
    }

    /** The primitive type of a primitive or wrapper class, else null. */
    static Class primitive(Class c) {
        // For example, Integer.class and int.class both give int.class, and String.class gives
        // null. A null c also gives null, which is how the null literal fails numeric and
        // primitive checks.
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (c == PRIMITIVES[i] || c == WRAPPERS[i]) {
                return PRIMITIVES[i];
            }
        }
        return null;
    }

    static Class wrapper(Class p) {
        // Non-primitive classes come back unchanged, so wrapper(String.class) is String.class.
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (p == PRIMITIVES[i]) {
                return WRAPPERS[i];
            }
        }
        return p;
    }

    private static boolean isNumeric(Class c) {
        Class p = primitive(c);
        return p != null && p != boolean.class;
    }

    /** Binary numeric promotion. */
    private static Class promote(Class a, Class b) {
        // For example, short with char gives int, Integer with long gives long, and float with
        // Long gives float.
        a = primitive(a);
        b = primitive(b);
        if (a == double.class || b == double.class) {
            return double.class;
        } else if (a == float.class || b == float.class) {
            return float.class;
        } else if (a == long.class || b == long.class) {
            return long.class;
        }
        return int.class;
    }

    /** 0 for int (and the types held as int), 1 long, 2 float, 3 double. */
    private static int stackKind(Class c) {
        // JVM opcode families such as ineg/lneg/fneg/dneg and iadd/ladd/fadd/dadd follow this int,
        // long, float, double order, so adding the kind to the int opcode selects the variant.
        // boolean, byte, char and short all count as 0.
        return c == long.class ? 1 : c == float.class ? 2 : c == double.class ? 3 : 0;
    }

    private static int slots(Class c) {
        // long and double take two operand-stack slots, which decides pop versus pop2 in
        // nullCheck.
        return c == long.class || c == double.class ? 2 : 1;
    }

    /** Whether a primitive widens to another (identity included). */
    static boolean widens(Class from, Class to) {
        // For example, char to int is true, char to short is false, byte to short is true (B comes
        // before S), long to float is true (J comes before F), and int to byte is false.
        if (from == to) {
            return true;
        }
        if (from == boolean.class || to == boolean.class || to == char.class || to == byte.class) {
            return false;
        }
        if (from == char.class) {
            return to != short.class;
        }
        String order = "BSIJFD";
        return order.indexOf(sig(from)) < order.indexOf(sig(to));
    }

    /** Whether a value of type a (null for the null literal) can be passed as a p, with boxing
     * and unboxing only if boxing is true. */
    private static boolean assignable(Class a, Class p, boolean boxing) {
        // Without boxing, a wrapper argument cannot reach a primitive parameter, and a primitive
        // cannot reach a reference parameter. With boxing, Integer reaches long by unboxing and
        // widening, and int reaches Object through Integer. The null literal fits any reference
        // parameter but no primitive one.
        if (p.isPrimitive()) {
            Class ap = boxing || a != null && a.isPrimitive() ? primitive(a) : null;
            return ap != null && widens(ap, p);
        }
        return a == null || (boxing || !a.isPrimitive()) && p.isAssignableFrom(a.isPrimitive() ? wrapper(a) : a);
    }

    private static String sig(Class c) {
        return Utilities.getClassSignature(c);
    }

    private static String vmName(Class c) {
        return Utilities.getClassVMName(c);
    }

    /**
     * The class through which generated code may refer to a public member found from type c: c
     * itself or a public supertype in which the member is found, or null if there is none.
     */
    private static Class owner(Class c, Member m) {
        // Generated code may only name public types, so a public member declared in a non-public
        // class must be reached through a public type that exposes it. Types are visited breadth
        // first: c, then its superclass and interfaces, and so on. Because getField and getMethod
        // see inherited public members, a public c that inherits the member returns c itself.
        if (!Modifier.isPublic(m.getModifiers())) {
            return null;
        }
        ArrayList<Class> todo = new ArrayList<Class>();
        todo.add(c);
        for (int i = 0; i < todo.size(); i++) {
            Class t = todo.get(i);
            if (Modifier.isPublic(t.getModifiers())) {
                try {
                    // A field must equal m, so a field of the same name that hides m in t does not
                    // count. For methods, a match by name and parameter types is enough.
                    if (m instanceof Field ? t.getField(m.getName()).equals(m)
                            : t.getMethod(m.getName(), ((Method) m).getParameterTypes()) != null) {
                        return t;
                    }
                } catch (NoSuchFieldException e) {
                } catch (NoSuchMethodException e) {
                }
            }
            if (t.getSuperclass() != null) {
                todo.add(t.getSuperclass());
            }
            for (Class s : t.getInterfaces()) {
                todo.add(s);
            }
        }
        return null;
    }

    /**
     * A typed expression of the tree.
     */
    public final class Expr {
        final Node node;
        /** The object whose field or method is used; null for the element. */
        Expr target;
        /** Call arguments, or the operands of an operator. */
        Expr[] operands;
        /** Result type; null for the null literal. */
        Class type;
        /** Type to which an operator converts its operands. */
        Class opType;
        /**
         * A resolved name or call sets one of field, method or freeVariable. Literals, operators
         * and this leave all three null.
         */
        Field field;
        Method method;
        String freeVariable;
        /** Whether the value depends on the element. */
        boolean usesElement;
        /** Whether the value is compiled as a test (the root of a predicate). */
        boolean condition;

        /**
         * Child nodes are built inside this constructor, so the tree resolves bottom up, and a
         * type error anywhere aborts the whole QPT.
         */
        Expr(Node n) {
            node = n;
            switch (n.kind) {
                case Node.LITERAL:
                    // A boxed literal gets its primitive type; for example, the literal 5 has type
                    // int. The null literal has type null.
                    type = n.value == null ? null : primitive(n.value.getClass()) != null
                            ? primitive(n.value.getClass()) : n.value.getClass();
                    break;
                case Node.THIS:
                    type = elementType;
                    usesElement = true;
                    break;
                case Node.FIELD:
                    resolveField();
                    break;
                case Node.CALL:
                    resolveCall();
                    break;
                case Node.UNARY:
                    operands = new Expr[] {new Expr(n.operands[0])};
                    Class t = operands[0].type;
                    // NOT needs a boolean or Boolean operand, and the other unary operators need a
                    // numeric one. A numeric result is promoted together with int, so a byte or
                    // char operand yields int.
                    if (n.op == Parser.NOT ? primitive(t) != boolean.class : !isNumeric(t)) {
                        throw error(n, "Invalid operand type for " + Parser.tokenImage[n.op]);
                    }
                    type = opType = n.op == Parser.NOT ? boolean.class : promote(t, int.class);
                    break;
                default:
                    resolveBinary();
            }
            // A call depends on the element if its target or any of its arguments does.
            if (operands != null) {
                for (Expr e : operands) {
                    usesElement |= e.usesElement;
                }
            }
        }

        private Class targetType() {
            Class c = target == null ? elementType : target.type;
            // Only class types have members: a null literal, primitive or array target is
            // rejected, so a.length on an array field is an error.
            if (c == null || c.isPrimitive() || c.isArray()) {
                throw error(node, "No member " + node.name + " in " + (c == null ? "null" : c.getName()));
            }
            return c;
        }

        private void resolveField() {
            // A bare name declared as a free variable takes precedence over an element field of
            // the same name. Such a node has no target and does not use the element.
            if (node.target == null && freeVariables.containsKey(node.name)) {
                freeVariable = node.name;
                type = (Class) freeVariables.get(node.name);
                return;
            }
            target = node.target == null ? null : new Expr(node.target);
            usesElement = target == null || target.usesElement;
            // Declared fields of any access are searched from the target class up through its
            // superclasses, and the nearest declaration wins. Interfaces are not searched.
            for (Class c = targetType(); c != null && field == null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(node.name);
                } catch (NoSuchFieldException e) {
                }
            }
            if (field == null) {
                throw error(node, "Unknown name " + node.name);
            }
            type = field.getType();
        }

        private void resolveCall() {
            target = node.target == null ? null : new Expr(node.target);
            usesElement = target == null || target.usesElement;
            operands = new Expr[node.operands.length];
            for (int i = 0; i < operands.length; i++) {
                operands[i] = new Expr(node.operands[i]);
            }
            Class c = targetType();
            // The most specific applicable public method, as in Java without boxing if one applies.
            for (int phase = 0; phase < 2 && method == null; phase++) {
                // Example: for f(1) with f(int), f(long) and f(Integer), phase 0 finds f(int) and
                // f(long), and f(int) wins because int is assignable to long but not the reverse.
                // f(Integer) is considered only if phase 0 finds nothing.
                for (Method m : c.getMethods()) {
                    if (m.getName().equals(node.name) && !m.isBridge() && applicable(m, operands, phase == 1)
                            && (method == null || moreSpecific(m, method))) {
                        method = m;
                    }
                }
            }
            if (method == null) {
                throw error(node, "No public method " + node.name + " for these arguments in " + c.getName());
            }
            type = method.getReturnType();
            // Every Expr must push a value, so a void method cannot appear in an expression.
            if (type == void.class) {
                throw error(node, "The method " + node.name + " returns no value");
            }
        }

        private boolean applicable(Method m, Expr[] args, boolean boxing) {
            Class[] p = m.getParameterTypes();
            if (p.length != args.length) {
                return false;
            }
            for (int i = 0; i < p.length; i++) {
                if (!assignable(args[i].type, p[i], boxing)) {
                    return false;
                }
            }
            return true;
        }

        private boolean moreSpecific(Method m, Method other) {
            // Both parameter lists have the same length, because only applicable methods, whose
            // arity equals the argument count, are compared.
            Class[] p = m.getParameterTypes();
            Class[] q = other.getParameterTypes();
            for (int i = 0; i < p.length; i++) {
                if (!assignable(p[i], q[i], false)) {
                    return false;
                }
            }
            return true;
        }

        private void resolveBinary() {
            Expr l = new Expr(node.operands[0]);
            Expr r = new Expr(node.operands[1]);
            operands = new Expr[] {l, r};
            Class a = l.type;
            Class b = r.type;
            int op = node.op;
            // The type stays boolean for comparisons and logical operators; only arithmetic on
            // numbers (op at PLUS or above) takes the promoted type. These branches require the
            // parser to number comparison and logical operators no higher than GE, and arithmetic
            // operators from PLUS up.
            type = boolean.class;
            if (op == Parser.OR || op == Parser.AND) {
                if (primitive(a) == boolean.class && primitive(b) == boolean.class) {
                    opType = boolean.class;
                }
            } else if (isNumeric(a) && isNumeric(b)) {
                opType = promote(a, b);
                if (op >= Parser.PLUS) {
                    type = opType;
                }
            } else if (op == Parser.EQ || op == Parser.NE) {
                if (primitive(a) == boolean.class && primitive(b) == boolean.class) {
                    opType = boolean.class;
                } else if ((a == null || !a.isPrimitive()) && (b == null || !b.isPrimitive())) {
                    opType = Object.class;
                }
            } else if (op <= Parser.GE && a != null && b != null && Comparable.class.isAssignableFrom(a)
                    && (a.isAssignableFrom(b) || b.isAssignableFrom(a))) {
                opType = Comparable.class;
            }
            // This also catches AND or OR on non-boolean operands and arithmetic on non-numbers,
            // such as String + String.
            if (opType == null) {
                throw error(node, "Invalid operand types for " + Parser.tokenImage[op] + ": "
                        + (a == null ? "null" : a.getName()) + " and " + (b == null ? "null" : b.getName()));
            }
        }

        /** Whether this is a logical operator or a comparison. */
        boolean isTest() {
            // Gen compiles these nodes as branches, and turns them into 0 or 1 only where a value
            // is needed.
            return node.kind == Node.UNARY && node.op == Parser.NOT
                    || node.kind == Node.BINARY && node.op <= Parser.GE;
        }

        /** The path text (a.b.c) when this is a chain of fields and calls without arguments from
         * the element, else null. */
        String path() {
            // Example: this.a.b() gives a.b(). A free variable, a call with arguments, a literal
            // or an operator anywhere in the chain gives null.
            if (freeVariable != null || !(node.kind == Node.FIELD
                    || node.kind == Node.CALL && operands.length == 0)) {
                return null;
            }
            String name = node.kind == Node.CALL ? node.name + "()" : node.name;
            if (target == null || target.node.kind == Node.THIS) {
                return name;
            }
            String p = target.path();
            return p == null ? null : p + "." + name;
        }

        /**
         * Appends the code that pushes the value of this expression after prev and returns the
         * last instruction appended. The element is local 1 and free variables are fields of the
         * generated class.
         */
        public Insn getInstructions(Insn prev, ClassFile cf, boolean ordered) {
            Gen g = new Gen(prev, cf);
            // A predicate root and any test are branched and then materialized, so a Boolean-typed
            // root is unboxed, with null counting as false. Other expressions push their value
            // directly.
            if (condition || isTest()) {
                g.materialize(this);
            } else {
                g.value(this);
            }
            return g.last;
        }

        public Class getResultType() {
            // A predicate root reports boolean even when its expression is Boolean, matching the 0
            // or 1 pushed for it.
            return condition ? boolean.class : type;
        }

        /** The element class when this is a path of it, else null. */
        public Class getThisClass() {
            return path() != null ? elementType : null;
        }

        public QPT qpt() {
            return QPT.this;
        }

        public String toPrintString() {
            return node.toString();
        }

        public void print(PrintWriter out, int level) {
            out.println(QueryEvalNode.indentedString(level, toPrintString()));
        }

        public String toString() {
            return toPrintString();
        }
    }

    /** Code generation of one expression. */
    private final class Gen {
        private final ConstantPool pool;
        private final String className;
        Insn last;
        /** Where a null in a path jumps to, or null to let it throw. */
        private InsnTarget nullTarget;
        /** Slots of the values pushed so far within the current test, popped on a null. */
        private ArrayList<Integer> pending = new ArrayList<Integer>();

        Gen(Insn prev, ClassFile cf) {
            last = prev;
            pool = cf.pool();
            className = cf.className().asString();
        }

        private void add(Insn insn) {
            // last moves to each appended instruction, so getInstructions can return the tail of
            // the sequence.
            last = last.append(insn);
        }

        private void op(int opcode) {
            add(Insn.create(opcode));
        }

        private void jump(int opcode, InsnTarget target) {
            add(Insn.create(opcode, target));
        }

        /** Pushes 1 if e holds, else 0. */
        void materialize(Expr e) {
            // Example: for a > b the test falls through when it holds, pushes 1 and jumps past the
            // iconst_0 at no. When it fails, control lands on no and 0 is pushed.
            InsnTarget no = new InsnTarget();
            InsnTarget end = new InsnTarget();
            test(e, no);
            op(iconst_1);
            jump(Goto, end);
            add(no);
            op(iconst_0);
            add(end);
        }

        /** Falls through if e holds, else jumps to no; leaves the stack as it was. */
        private void test(Expr e, InsnTarget no) {
            Node n = e.node;
            // NOT swaps the targets: if the operand falls through, NOT fails and jumps to no. If
            // the operand fails, it jumps to yes, just past that jump.
            if (n.kind == Node.UNARY && n.op == Parser.NOT) {
                InsnTarget yes = new InsnTarget();
                test(e.operands[0], yes);
                jump(Goto, no);
                add(yes);
            } else if (n.kind == Node.BINARY && n.op == Parser.AND) {
                // A failing left operand jumps to no without evaluating the right one.
                test(e.operands[0], no);
                test(e.operands[1], no);
            } else if (n.kind == Node.BINARY && n.op == Parser.OR) {
                // A holding left operand jumps to yes and skips the right one. A failing left
                // operand lands at next to try the right one, whose failure alone makes OR fail.
                InsnTarget next = new InsnTarget();
                InsnTarget yes = new InsnTarget();
                test(e.operands[0], next);
                jump(Goto, yes);
                add(next);
                test(e.operands[1], no);
                add(yes);
            } else {
                // Each leaf test opens its own null scope: a null met inside it jumps to this
                // test's no. pending starts empty because values pushed before this test must stay
                // on the stack at no. The outer scope is restored afterwards, as for a test nested
                // in a call argument.
                InsnTarget savedTarget = nullTarget;
                ArrayList<Integer> savedPending = pending;
                nullTarget = no;
                pending = new ArrayList<Integer>();
                if (n.kind == Node.BINARY) {
                    compare(e, no);
                } else {
                    // A leaf that is not a comparison, such as a boolean field or call, is unboxed
                    // if it is Boolean (null counts as false) and branched on zero.
                    value(e);
                    convert(e.type, boolean.class);
                    jump(ifeq, no);
                }
                nullTarget = savedTarget;
                pending = savedPending;
            }
        }

        private void compare(Expr e, InsnTarget no) {
            Class t = e.opType;
            int op = e.node.op;
            // While the right operand is evaluated, pending holds the left operand's slots, so a
            // null exit pops it too. Both entries are dropped once the two values are pushed,
            // because the comparison consumes them.
            for (int i = 0; i < 2; i++) {
                value(e.operands[i]);
                convert(e.operands[i].type, t);
                if (t == Comparable.class) {
                    // compareTo is called on the left operand, so a null Comparable operand makes
                    // the comparison false. Numeric operands are null-checked while convert
                    // unboxes them, and Objects.equals accepts nulls.
                    nullCheck();
                }
                pending.add(slots(t));
            }
            pending.remove(1);
            pending.remove(0);
            // Offsets of the negated condition from ifeq: jump to no when the comparison fails.
            int negated = op == Parser.EQ ? 1 : op == Parser.NE ? 0 : op == Parser.LT ? 3
                    : op == Parser.LE ? 4 : op == Parser.GT ? 5 : 2;
            // Objects.equals pushes 1 for equal operands, so == jumps to no on 0 and != jumps on
            // 1.
            if (t == Object.class) {
                add(Insn.create(invokestatic, pool.addMethodRef("java/util/Objects", "equals",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Z")));
                jump(op == Parser.EQ ? ifeq : ifne, no);
                return;
            }
            if (t == Comparable.class) {
                // The left operand is the receiver and the right one the argument; only the sign
                // of the result is tested.
                add(Insn.create(invokeinterface, pool.addInterfaceMethodRef("java/lang/Comparable",
                        "compareTo", "(Ljava/lang/Object;)I")));
            } else if (t == long.class) {
                op(lcmp);
            } else if (t == float.class) {
                // NaN compares as unordered, so every comparison but != fails.
                op(op == Parser.LT || op == Parser.LE ? fcmpg : fcmpl);
            } else if (t == double.class) {
                // With NaN, x <= y uses dcmpg, which pushes 1, so ifgt jumps to no; x > y uses
                // dcmpl, which pushes -1, so ifle jumps to no.
                op(op == Parser.LT || op == Parser.LE ? dcmpg : dcmpl);
            } else {
                // int-kinded operands, including booleans held as 0 or 1, compare directly with
                // the if_icmp family, using the same offsets as for ifeq.
                jump(if_icmpeq + negated, no);
                return;
            }
            // Example: for LT, offset 3 turns ifeq into ifge, so a result of 0 or more jumps to
            // no.
            jump(ifeq + negated, no);
        }

        /** Pushes the value of e, of type e.type. */
        void value(Expr e) {
            Node n = e.node;
            // A test nested in a value, such as a boolean argument, is materialized and opens its
            // own null scope.
            if (e.isTest()) {
                materialize(e);
            } else if (n.kind == Node.LITERAL) {
                literal(n.value);
            } else if (n.kind == Node.THIS) {
                op(aload_1);
            } else if (e.freeVariable != null) {
                // The free variable is read from the field of the same name on the generated
                // instance, which bind fills before a run.
                op(aload_0);
                add(Insn.create(getfield, pool.addFieldRef(className, e.freeVariable, sig(e.type))));
            } else if (n.kind == Node.FIELD) {
                field(e);
            } else if (n.kind == Node.CALL) {
                call(e);
            } else if (n.kind == Node.UNARY) {
                value(e.operands[0]);
                convert(e.operands[0].type, e.opType);
                // ineg plus the kind selects ineg, lneg, fneg or dneg. Narrower types were already
                // promoted to int.
                op(ineg + stackKind(e.opType));
            } else {
                for (int i = 0; i < 2; i++) {
                    value(e.operands[i]);
                    convert(e.operands[i].type, e.opType);
                    // The left operand's slots stay pending while the right one is evaluated, so a
                    // null inside the right operand still leaves a balanced stack.
                    pending.add(slots(e.opType));
                }
                pending.remove(1);
                pending.remove(0);
                // The add, sub, mul, div and rem groups each hold four variants and sit four
                // apart, so the distance from PLUS picks the group and the kind picks the variant;
                // double addition gives iadd + 3, which is dadd. This requires the arithmetic
                // operator codes to follow PLUS in that order.
                op(iadd + 4 * (n.op - Parser.PLUS) + stackKind(e.opType));
            }
        }

        /** Pushes the object whose member e uses, checked for null. */
        private void target(Expr e) {
            // The element itself is not null-checked, but any other target is, so a.b with a null
            // a makes the enclosing test false.
            if (e.target == null) {
                op(aload_1);
            } else {
                value(e.target);
                nullCheck();
            }
        }

        private void field(Expr e) {
            Field f = e.field;
            Class c = e.target == null ? elementType : e.target.type;
            Class owner = owner(c, f);
            // A reachable static field is read with getstatic and its target is never evaluated.
            if (owner != null && Modifier.isStatic(f.getModifiers())) {
                add(Insn.create(getstatic, pool.addFieldRef(vmName(owner), f.getName(), sig(e.type))));
                return;
            }
            target(e);
            // With no public owner, the field is read through Methods.fieldValue, which returns an
            // Object. A primitive is cast to its wrapper and unboxed, and any other type except
            // Object is cast back to the field type.
            if (owner == null) {
                add(Insn.create(ldc, pool.addClass(vmName(f.getDeclaringClass()))));
                add(Insn.create(ldc, pool.addString(f.getName())));
                add(Insn.create(invokestatic, pool.addMethodRef("com/zenvenix/util/query/Methods",
                        "fieldValue", "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Object;")));
                if (e.type.isPrimitive()) {
                    add(Insn.create(checkcast, pool.addClass(vmName(wrapper(e.type)))));
                    unbox(e.type);
                } else if (e.type != Object.class) {
                    add(Insn.create(checkcast, pool.addClass(vmName(e.type))));
                }
                return;
            }
            if (IPersistent.class.isAssignableFrom(c)) {
                // A persistent object is read in before its fields are.
                op(dup);
                add(Insn.create(invokestatic, pool.addMethodRef("com/zenvenix/ObjectStore", "fetch",
                        "(Lcom/zenvenix/IPersistent;)V")));
            }
            // The field ref names the public owner rather than the declaring class, so the
            // generated class may access it.
            add(Insn.create(getfield, pool.addFieldRef(vmName(owner), f.getName(), sig(e.type))));
        }

        private void call(Expr e) {
            Method m = e.method;
            Class c = e.target == null ? elementType : e.target.type;
            Class owner = owner(c, m);
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            // Accessibility is checked only at generation time: a resolved method with no public
            // owner fails here, as does a static interface method.
            if (owner == null || isStatic && owner.isInterface()) {
                throw error(e.node, "The method " + m.getName() + " is not accessible");
            }
            // mark keeps the pending depth, so a null in a later argument pops the target and
            // earlier arguments. Once the invoke has consumed them, these entries are dropped.
            int mark = pending.size();
            if (!isStatic) {
                target(e);
                pending.add(1);
            }
            Class[] p = m.getParameterTypes();
            for (int i = 0; i < p.length; i++) {
                value(e.operands[i]);
                convert(e.operands[i].type, p[i]);
                pending.add(slots(p[i]));
            }
            while (pending.size() > mark) {
                pending.remove(pending.size() - 1);
            }
            // The descriptor is built from the reflected types; for example, a String method
            // taking int and long gives (IJ)Ljava/lang/String;.
            StringBuilder desc = new StringBuilder("(");
            for (Class t : p) {
                desc.append(sig(t));
            }
            desc.append(')').append(sig(m.getReturnType()));
            // An interface owner needs invokeinterface with an interface method ref. A class owner
            // gets invokestatic or invokevirtual.
            if (owner.isInterface()) {
                add(Insn.create(invokeinterface, pool.addInterfaceMethodRef(vmName(owner), m.getName(), desc.toString())));
            } else {
                add(Insn.create(isStatic ? invokestatic : invokevirtual,
                        pool.addMethodRef(vmName(owner), m.getName(), desc.toString())));
            }
        }

        /** With a null target set: if the reference on top is null, pops what the current test
         * pushed and jumps to the target. */
        private void nullCheck() {
            // Outside a test there is no target, so a null is not caught here and the later
            // dereference fails at run time.
            if (nullTarget == null) {
                return;
            }
            InsnTarget ok = new InsnTarget();
            // The dup copy is consumed by ifnonnull, which leaves the reference in place. On the
            // null path that reference is popped along with every pending value, newest first, so
            // the stack at the target matches the stack when the test began. Example: in x > a.b
            // with x a long, a null a emits pop, pop2 and then the jump.
            op(dup);
            jump(ifnonnull, ok);
            op(pop);
            for (int i = pending.size() - 1; i >= 0; i--) {
                op(pending.get(i) == 2 ? pop2 : pop);
            }
            jump(Goto, nullTarget);
            add(ok);
        }

        /** Converts the value on top from type from to type to: unboxing, widening, boxing. */
        private void convert(Class from, Class to) {
            // A null from means the null literal, which is already a reference.
            if (from == null || from == to) {
                return;
            }
            // Boxing calls the wrapper's valueOf; for example, int to Object calls
            // Integer.valueOf. A reference-to-reference conversion emits nothing, since resolution
            // already checked assignability.
            if (!to.isPrimitive()) {
                if (from.isPrimitive()) {
                    Class w = wrapper(from);
                    add(Insn.create(invokestatic, pool.addMethodRef(vmName(w), "valueOf",
                            "(" + sig(from) + ")" + sig(w))));
                }
                return;
            }
            // A null wrapper is checked before unboxing, so it makes the enclosing test false.
            if (!from.isPrimitive()) {
                nullCheck();
                from = primitive(from);
                unbox(from);
            }
            int f = stackKind(from);
            int t = stackKind(to);
            if (f != t) {
                // The conversion opcodes run three per source kind, with the targets in kind order
                // skipping the source; long (1) to double (3) gives i2l + 3 + 2, which is l2d.
                // Kinds that match, such as char and int, need no instruction.
                op(i2l + 3 * f + (t < f ? t : t - 1));
            }
        }

        private void unbox(Class p) {
            // The unboxing method is named after the primitive, such as Integer.intValue()I.
            add(Insn.create(invokevirtual, pool.addMethodRef(vmName(wrapper(p)), p.getName() + "Value",
                    "()" + sig(p))));
        }

        private void literal(Object v) {
            if (v == null) {
                op(aconst_null);
            } else if (v instanceof Boolean) {
                // Booleans and chars are pushed as int constants, which is how the JVM holds them.
                op(((Boolean) v).booleanValue() ? iconst_1 : iconst_0);
            } else if (v instanceof Character) {
                pushInt(((Character) v).charValue());
            } else if (v instanceof Integer) {
                pushInt(((Integer) v).intValue());
            } else if (v instanceof Long) {
                // long and double constants take two slots and are loaded with ldc2_w.
                add(Insn.create(ldc2_w, pool.addLong(((Long) v).longValue())));
            } else if (v instanceof Float) {
                add(Insn.create(ldc, pool.addFloat(((Float) v).floatValue())));
            } else if (v instanceof Double) {
                add(Insn.create(ldc2_w, pool.addDouble(((Double) v).doubleValue())));
            } else {
                // Any other non-null literal is cast to String and loaded from the pool.
                add(Insn.create(ldc, pool.addString((String) v)));
            }
        }

        private void pushInt(int v) {
            // iconst_m1 through iconst_5 are consecutive, so iconst_0 + v covers -1 to 5. Example:
            // 100 uses bipush, 1000 uses sipush, and 100000 uses a pooled int.
            if (v >= -1 && v <= 5) {
                op(iconst_0 + v);
            } else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
                add(Insn.create(bipush, v));
            } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
                add(Insn.create(sipush, v));
            } else {
                add(Insn.create(ldc, pool.addInteger(v)));
            }
        }
    }
}
