/*
 * Builds the bytecode of a Methods subclass at run time and loads it. Callers first add predicate,
 * getField and expression methods, each of which becomes a private method named with the current
 * counter value, and keep the returned index. createClassBytes then adds one field per free
 * variable, a constructor, public dispatch methods that switch on the index to call the private
 * methods, and a bind method that copies free-variable values into the fields. Building the class
 * sets classCreated, after which every add and every further build throws, so each generator
 * yields exactly one class.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionRange;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnError;
import com.zenvenix.filter.classfile.InsnLookupSwitch;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Generates a subclass of Methods whose methods evaluate QPT.Expr
 * objects.  Each added expression becomes a private method, and the
 * public predicate, getField and expression methods dispatch to them
 * by index.
 *
 * See VM specification for information about the class file format.
 */
public final class MethodsGenerator implements VMConstants {

    /**
     * Name of the generated class; it is both the name given to the class file and the owner of
     * the method and field references the dispatch and bind methods emit.
     */
    private String className;
    private ClassFile classFile;
    private FreeVariables freeVariables;
    /**
     * VM name of the element class; the generated predicate and getField methods take an argument
     * of this type and the dispatchers cast to it.
     */
    private String thisClassName;

    /**
     * Shared by all generators so that default class names stay unique within the JVM, e.g.
     * GeneratedClass1 then GeneratedClass2.
     */
    private static int nameCounter = 0;

    /**
     * Each counter is both the number of methods of that kind added so far and the index the next
     * one will receive, which is also its case value in the dispatcher.
     */
    private int numPredicates = 0;
    private int numGetFields = 0;
    private int numExpressions = 0;
    /**
     * Set once the class bytes are built; checkclassCreated consults it to refuse any further
     * change.
     */
    private boolean classCreated = false;

    //--------------------------------------------------------------------
    public MethodsGenerator(FreeVariables fv, Class c) {
        this(fv, c, nextClassName());
    }

    public MethodsGenerator(FreeVariables fv, Class c, String className) {

        this.className = className;
        // The superclass is Methods, so the instance returned by createInstance can be cast to it.
        classFile = new ClassFile(className, "com/zenvenix/util/query/Methods");
        freeVariables = fv;
        // The private predicate and getField methods take an argument of this class, not Object;
        // the dispatchers cast to it before calling them.
        thisClassName = Utilities.getClassVMName(c);
        // public, super
        classFile.setAccessFlags(33);
        classFile.attributes().addElement(new SourceFileAttribute(classFile.pool().addUtf8("SourceFile"),
                classFile.pool().addUtf8("Generated.java")));
    }

    //--------------------------------------------------------------------
    // Routines for adding method definitions

    /**
     * Add a predicate method.  Returns the index.
     */
    public int addPredicate(QPT.Expr predicate) {
        checkclassCreated();

        // boolean predicateN(element)
        InsnTarget label = new InsnTarget();
        // The expression leaves its boolean on the stack, and the appended instruction returns it
        // to match the boolean result of the descriptor.
        predicate.getInstructions(label, classFile, true).append(Insn.create(172));
        addMethod(2, "predicate" + numPredicates, "(L" + thisClassName + ";)Z", label);
        // Post-increment returns the index that was used in the method name, so the caller's index
        // matches case predicateN in the dispatcher.
        return numPredicates++;
    }


    /**
     * Add a 'getField' method.  Returns the 'index' associated with this
     * method.
     */
    public int addGetField(QPT.Expr expr) {
        checkclassCreated();

        // Object getFieldN(element)
        InsnTarget label = new InsnTarget();
        // A primitive result is boxed first, because the getField method is declared to return
        // Object.
        getInstructionsAsWrapper(expr, label, false).append(Insn.create(176));
        addMethod(2, "getField" + numGetFields, "(L" + thisClassName + ";)Ljava/lang/Object;", label);
        return numGetFields++;
    }

    /**
     * Add an 'expression' method.  Returns the 'index' associated with this
     * method.
     */
    public int addExpression(QPT.Expr expr) {
        checkclassCreated();

        // Object expressionN()
        InsnTarget label = new InsnTarget();
        // Takes no element argument; the expression can read only what the instance holds, such as
        // the fields filled by bind.
        getInstructionsAsWrapper(expr, label, false).append(Insn.create(176));
        addMethod(2, "expression" + numExpressions, "()Ljava/lang/Object;", label);
        return numExpressions++;
    }

    /**
     * Instantiates an object that implements the query object.  Note that
     * the return type is Methods.
     * THIS CREATES THE CLASS AND CLOSES IT FOR GROWTH.
     */
    public Methods createInstance(ClassLoader classLoader) {
        // Goes through createClassBytes, so a second call on the same generator throws instead of
        // producing another instance.
        Class c = createClass(classLoader);
        try {
            return (Methods) c.newInstance();
        } catch (InstantiationException e) {
            throw new FatalInternalException(e.toString());
        } catch (IllegalAccessException e) {
            throw new FatalInternalException(e.toString());
        }
    }

    /**
     * Instantiates a Class that implements the query object.
     * THIS CREATES THE CLASS AND CLOSES IT FOR GROWTH.
     */
    public Class createClass(ClassLoader classLoader) {
        // create the class
        QueryClassLoader qcl;
        // With no loader supplied, a default QueryClassLoader is used.
        if (classLoader == null) {
            qcl = new QueryClassLoader();
        } else {
            try {
                // If the constructor taking a parent loader is unavailable at run time, the
                // resulting NoSuchMethodError falls back to the default loader.
                qcl = new QueryClassLoader(classLoader);
            } catch (NoSuchMethodError ex) {
                // just use a default QueryClassLoader
                qcl = new QueryClassLoader();
            }
        }
        return qcl.addClass(className, createClassBytes());
    }

    /**
     * Instantiates a byte array that represents the generated class.
     * THIS CREATES THE CLASS AND CLOSES IT FOR GROWTH.
     */
    public byte[] createClassBytes() {
        byte[] b = null;
        checkclassCreated();
        // The flag is set before the class is assembled, so even a build that fails in getBytes
        // leaves the generator closed.
        classCreated = true;
        // Fields must exist before bind is generated, because bind stores into fields whose name
        // and signature must match these.
        createFields();
        createConstructor();
        createPredicate();
        createGetField();
        createExpression();
        createBind();

        // An I/O failure while writing is treated as an internal error, while an instruction error
        // becomes a QueryException reported to the query's user.
        try {
            b = classFile.getBytes();
        } catch (IOException e) {
            throw new FatalInternalException(e.toString());
        } catch (InsnError e) {
            throw new QueryException(e.toString());
        }

        // At debug level 10 or higher the whole generated class is printed to standard error.
        if (Query.debugLevel() >= 10) {
            System.err.println("\nQuery debugging -- generated methods:");
            classFile.print(System.err);
        }

        return b;
    }

    private void createFields() {
        ConstantPool pool = classFile.pool();

        // One private field is added per free variable, named after the variable and typed with
        // its declared class.
        for (Enumeration e = freeVariables.keys();e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Class c = (Class) freeVariables.get(name);
            classFile.addField(new ClassField(2, pool.addUtf8(name),
                    pool.addUtf8(Utilities.getClassSignature(c)),
                    new AttributeVector()));
        }
    }

    private void createConstructor() {
        // The first instruction is an empty target label, so the chain always has a start to pass
        // to addMethod even before anything is appended.
        Insn prev = new InsnTarget();
        Insn first = prev;
        ConstantPool pool = classFile.pool();

        // calls super()
        prev.append(Insn.create(42)).
                append(Insn.create(183, pool.addMethodRef("com/zenvenix/util/query/Methods", "<init>", "()V"))).
                append(Insn.create(177));
        addMethod(1, "<init>", "()V", first);
    }

    private void createPredicate() {
        Insn prev = new InsnTarget();
        Insn first = prev;
        ConstantPool pool = classFile.pool();

        ExceptionTable etab;
        ExceptionRange range;

        // predicate(int i, Object o)
        prev = prev.append(Insn.create(1));

        // try {
        InsnTarget tryStart = new InsnTarget();
        // The try range covers only the cast of o to the element type, so an object of another
        // type makes predicate(i, o) return false rather than throw.
        prev = prev.append(tryStart).
                append(Insn.create(78)).
                // get 'o', cast it to the element type and keep it in local 3
                append(Insn.create(44)).
                append(Insn.create(192, pool.addClass(thisClassName))).
                append(Insn.create(78));
        // Jumping to tryEnd skips the handler on the normal path and continues to the switch with
        // the cast element in local 3.
        InsnTarget tryEnd = new InsnTarget();
        prev = prev.append(Insn.create(167, tryEnd));

        InsnTarget handler = new InsnTarget();
        prev = prev.append(handler).
                // } catch(ClassCastException e) { return(false); }
                append(Insn.create(87)).
                append(Insn.create(3)).
                append(Insn.create(172)).
                append(tryEnd);

        // The exception table is the only thing that connects the handler to the try range; it is
        // passed to addMethod for this method alone.
        etab = new ExceptionTable();
        range = new ExceptionRange(tryStart, tryEnd, handler,
                pool.addClass("java/lang/ClassCastException"));
        etab.addElement(range);

        // switch(i) { case 0: { .. } case 1: { .. } ... default: Methods.noSuchIndex(i)}
        // the switch is only generated if there are predicate methods
        if (numPredicates != 0) {
            // Layout example for two predicates: push i, lookupswitch {0 to L0, 1 to L1, default
            // D}, then the L0 block, L1 block and D, each case block ending in its own return so
            // no block falls through to the next.
            InsnTarget switchDefault = new InsnTarget();
            int[] cases = new int[numPredicates];
            InsnTarget[] labels = new InsnTarget[numPredicates];
            Insn last = null;
            for (int i = 0;i < numPredicates;i++) {
                cases[i] = i;
                labels[i] = new InsnTarget();
                // case n: return(predicateN(element));
                if (last != null) {
                    // Each new case label is placed right after the previous case's return, laying
                    // the blocks out in index order.
                    last.append(labels[i]);
                }
                // The case calls predicateN on the element cast to the element type and returns
                // its boolean result directly.
                last = labels[i].append(Insn.create(42)).append(Insn.create(45)).
                        append(Insn.create(183,
                        pool.addMethodRef(className, "predicate" + i, "(L" + thisClassName + ";)Z"))).
                        append(Insn.create(172));
            }

            // The switch and the first case label are appended after the try/catch prologue, and
            // labels[0] is placed right after the switch.
            prev.append(Insn.create(27)).
                    append(new InsnLookupSwitch(switchDefault, cases, labels)).
                    append(labels[0]);

            // When there are no predicates this is skipped, and the code goes straight from the
            // prologue to the default branch.
            prev = last.append(switchDefault);
        }
        // default:
        prev.
                // Methods.noSuchIndex(i).
                append(Insn.create(27)).
                append(Insn.create(184, pool.addMethodRef("com/zenvenix/util/query/Methods",
                "noSuchIndex", "(I)V"))).
                append(Insn.create(3)).
                append(Insn.create(172));

        // Only this dispatcher is given a non-empty exception table; the other methods get an
        // empty one through the short addMethod overload.
        addMethod(1, "predicate", "(ILjava/lang/Object;)Z", first, etab);
    }

    /**
     * Same switch layout as the predicate dispatcher, but with no try/catch, so a wrong element
     * type is not turned into a result.
     */
    private void createGetField() {
        Insn prev = new InsnTarget();
        Insn first = prev;
        ConstantPool pool = classFile.pool();

        // getField(int i, Object o)

        // switch(i) { case 0: { .. } case 1: { .. } ... default: Methods.noSuchIndex(i)}
        if (numGetFields != 0) {
            InsnTarget switchDefault = new InsnTarget();
            int[] cases = new int[numGetFields];
            InsnTarget[] labels = new InsnTarget[numGetFields];
            Insn last = null;
            for (int i = 0;i < numGetFields;i++) {
                cases[i] = i;
                labels[i] = new InsnTarget();
                // case n: return(getFieldN(o));
                if (last != null) {
                    last.append(labels[i]);
                }
                // Each case casts o to the element type and passes it to getFieldN, returning the
                // Object it yields.
                last = labels[i].append(Insn.create(42)).
                        append(Insn.create(44)).
                        // get 'o' and cast to the appropriate type
                        append(Insn.create(192, pool.addClass(thisClassName))).
                        // call getFieldN with 'o' (cast)
                        append(Insn.create(183,
                        pool.addMethodRef(className, "getField" + i, "(L" + thisClassName + ";)Ljava/lang/Object;"))).
                        append(Insn.create(176));
            }

            // The switch on i and the first case label are placed at the start of the method.
            prev.append(Insn.create(27)).
                    append(new InsnLookupSwitch(switchDefault, cases, labels)).
                    append(labels[0]);

            prev = last.append(switchDefault);
        }
        // default:
        prev.
                // Methods.noSuchIndex(i).
                append(Insn.create(27)).
                append(Insn.create(184, pool.addMethodRef("com/zenvenix/util/query/Methods",
                "noSuchIndex", "(I)V"))).
                append(Insn.create(1)).
                append(Insn.create(176));

        addMethod(1, "getField", "(ILjava/lang/Object;)Ljava/lang/Object;", first);
    }

    private void createExpression() {
        Insn prev = new InsnTarget();
        Insn first = prev;
        ConstantPool pool = classFile.pool();

        // Expression methods take no element, so each case just calls expressionN on this
        // instance.
        if (numExpressions != 0) {
            InsnTarget switchDefault = new InsnTarget();
            int[] cases = new int[numExpressions];
            InsnTarget[] labels = new InsnTarget[numExpressions];
            Insn last = null;
            for (int i = 0;i < numExpressions;i++) {
                cases[i] = i;
                labels[i] = new InsnTarget();

                if (last != null) {
                    last.append(labels[i]);
                }
                // The case calls expressionN and returns its Object result as the dispatcher's
                // result.
                last = labels[i].append(Insn.create(42)).
                        append(Insn.create(183,
                        pool.addMethodRef(className, "expression" + i, "()Ljava/lang/Object;"))).
                        append(Insn.create(176));
            }

            prev.append(Insn.create(27)).
                    append(new InsnLookupSwitch(switchDefault, cases, labels)).
                    append(labels[0]);

            prev = last.append(switchDefault);
        }
        // default:
        prev.
                // Methods.noSuchIndex(i).
                append(Insn.create(27)).
                append(Insn.create(184, pool.addMethodRef("com/zenvenix/util/query/Methods",
                "noSuchIndex", "(I)V"))).
                append(Insn.create(1)).
                append(Insn.create(176));

        addMethod(1, "expression", "(I)Ljava/lang/Object;", first);

    }

    /**
     * For each free variable, looks its name up in the bindings through TypedMap.get, converts the
     * result to the variable's declared class and stores it in the field of the same name.
     */
    private void createBind() {
        Insn prev = new InsnTarget();
        Insn first = prev;
        ConstantPool pool = classFile.pool();
        // bind(FreeVariableBindings bindings)
        for (Enumeration e = freeVariables.keys();e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Class c = (Class) freeVariables.get(name);
            prev = prev.append(Insn.create(42)).
                    append(Insn.create(43)).
                    append(Insn.create(18,
                    pool.addString(name))).
                    append(Insn.create(182,
                    pool.addMethodRef("com/zenvenix/util/TypedMap", "get", "(Ljava/lang/Object;)Ljava/lang/Object;")));

            // For example, an int variable is cast to java/lang/Integer and unboxed with
            // intValue() before the store, so the field type matches.
            prev = coerceToType(prev, c);

            // The field reference uses the same name and signature as createFields, so the store
            // resolves to that field.
            prev = prev.append(Insn.create(181,
                    pool.addFieldRef(className, name, Utilities.getClassSignature(c))));
        }
        // With no free variables the loop emits nothing and bind just returns.
        prev.append(Insn.create(177));

        addMethod(1, "bind", "(Lcom/zenvenix/util/query/FreeVariableBindings;)V", first);
    }

    private Insn coerceToType(Insn prev, Class c) {
        ConstantPool pool = classFile.pool();

        // Object needs no cast, any other reference class gets a checkcast, and primitives are
        // cast to their wrapper and unboxed.
        if (!c.isPrimitive()) {
            if (c == Object.class) {
                // if we have an Object field, we don't need to cast it
                return prev;
            } else {
                return prev.append(Insn.create(192,
                        pool.addClass(Utilities.getClassVMName(c))));
            }
        } else {
            // The unboxing method name is built from the primitive name, e.g. double gives
            // doubleValue with descriptor ()D.
            String wrapperClass = getWrapperName(c);

            // checkcast to wrapper
            prev = prev.append(Insn.create(192,
                    pool.addClass(wrapperClass)));

            // call 'xValue' method of wrapper
            prev = prev.append(Insn.create(182,
                    pool.addMethodRef(wrapperClass,
                    c.getName() + "Value",
                    "()" +
                    Utilities.getClassSignature(c))));
            return prev;
        }
    }

    private Insn getInstructionsAsWrapper(QPT.Expr expr, Insn prev, boolean ordered) {
        // get prev instructions, then wrap as necessary
        Class c = expr.getResultType();
        // A null result type is treated like a reference type, so the expression's own
        // instructions are used without boxing.
        if (c == null || !c.isPrimitive()) {
            return expr.getInstructions(prev, classFile, ordered);
        } else {
            ConstantPool pool = classFile.pool();
            String wrapperClass = getWrapperName(c);

            // new wrapperClass
            // dup
            prev = prev.append(Insn.create(187, pool.addClass(wrapperClass))).
                    append(Insn.create(89));

            // get instructions (value to wrap is pushed onto the stack)
            prev = expr.getInstructions(prev, classFile, ordered);

            // invoke constructor, which pops the value from the stack
            prev = prev.append(Insn.create(183, pool.addMethodRef(wrapperClass, "<init>",
                    "(" +
                    Utilities.getClassSignature(c) +
                    ")V")));
            // The result is one wrapper reference on the stack, e.g. an int result 5 becomes a new
            // Integer holding 5.
            return prev;
        }
    }

    /**
     * Maps a primitive class to the VM name of its wrapper class.
     */
    private String getWrapperName(Class c) {
        String s;

        if (c == boolean.class) {
            s = "java/lang/Boolean";
        } else if (c == byte.class) {
            s = "java/lang/Byte";
        } else if (c == short.class) {
            s = "java/lang/Short";
        } else if (c == char.class) {
            s = "java/lang/Character";
        } else if (c == int.class) {
            s = "java/lang/Integer";
        } else if (c == long.class) {
            s = "java/lang/Long";
        } else if (c == float.class) {
            s = "java/lang/Float";
        } else if (c == double.class) {
            s = "java/lang/Double";
        } else {
            // void.class also reports isPrimitive, so a void result or variable type reaches this
            // branch and fails.
            throw new FatalInternalException("Unknown primitive type: " + c);
        }

        return s;
    }

    private void addMethod(int accessFlags, String name, String descriptor, Insn code) {
        addMethod(accessFlags, name, descriptor, code, new ExceptionTable());
    }

    /**
     * Wraps the instruction chain and its exception table in a Code attribute and adds the method
     * to the class file under the given name, descriptor and access flags.
     */
    private void addMethod(int accessFlags, String name, String descriptor, Insn code, ExceptionTable etab) {
        ConstantPool pool = classFile.pool();

        AttributeVector avec = new AttributeVector();
        ClassMethod m = new ClassMethod(accessFlags,
                pool.addUtf8(name), pool.addUtf8(descriptor),
                avec);
        avec.addElement(new CodeAttribute(pool.addUtf8("Code"), 256, 10, code, etab, new AttributeVector(), pool));
        classFile.addMethod(m);
    }

    /**
     * Called by every add method and by createClassBytes, so nothing can be added once the class
     * has been built.
     */
    void checkclassCreated() {
        if (classCreated) {
            throw new FatalInternalException("An class has already been created.");
        }
    }

    /**
     * Synchronized because the shared counter is incremented by generators that may be created on
     * different threads.
     */
    private static synchronized String nextClassName() {
        return "GeneratedClass" + ++nameCounter;
    }
}
