package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;

import java.lang.reflect.Field;

/**
 * Base class of the classes that MethodsGenerator generates. Each method dispatches by index to
 * the generated method of that index; the free variables are fields that bind fills.
 */
public abstract class Methods {
    /** Whether the element satisfies predicate number index; false if it is of another class. */
    public abstract boolean predicate(int index, Object element);

    /** The value of expression number index on the element, primitives boxed. */
    public abstract Object getField(int index, Object element);

    /** The value of expression number index, which does not use an element. */
    public abstract Object expression(int index);

    /** Sets the free variables to their values in bindings. */
    public abstract void bind(FreeVariableBindings bindings);

    /** Called by the generated dispatch methods for an index that has no method. */
    public static void noSuchIndex(int index) {
        throw new FatalInternalException("No generated query method has the index " + index);
    }

    /** Reads a field that the generated code may not access directly. */
    public static Object fieldValue(Object o, Class declaringClass, String name) {
        if (o instanceof IPersistent) {
            ObjectStore.fetch((IPersistent) o);
        }
        try {
            Field f = declaringClass.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (NoSuchFieldException e) {
            throw new FatalInternalException(e.toString());
        } catch (IllegalAccessException e) {
            throw new FatalInternalException(e.toString());
        }
    }
}
