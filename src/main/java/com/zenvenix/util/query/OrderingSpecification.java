/*
 * Parses a comma-separated list of "field ascending|descending" entries into one
 * OrderingSpecification per entry, in order. Each entry must have exactly two whitespace-separated
 * tokens, name a field declared in the class or one of its superclasses, and have one of a fixed
 * set of orderable types. For example, "price ascending, name descending" yields two
 * specifications. Every rule violation goes through userError, which throws a QueryException with
 * a common prefix.
 */
package com.zenvenix.util.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OrderingSpecification {
    String name;
    Class type;
    boolean ascending;
    /**
     * Recorded from the field's modifiers, because the field lookup also accepts non-public
     * fields.
     */
    boolean isPublic;
    Class declaringClass;

    private OrderingSpecification(Field f, boolean ascending) {
        name = f.getName();
        type = f.getType();
        isPublic = Modifier.isPublic(f.getModifiers());
        declaringClass = f.getDeclaringClass();
        this.ascending = ascending;
    }

    public static OrderingSpecification[] parseOrderings(Class cls, String orderings) {
        // A null or blank string means no ordering and yields an empty array.
        if (orderings == null || orderings.trim().equals("")) {
            return new OrderingSpecification[0];
        }
        ArrayList v = new ArrayList();
        // Empty tokens between adjacent commas are skipped, but an entry of only spaces reaches
        // validateOrderSpec and fails there.
        StringTokenizer st = new StringTokenizer(orderings, ",", false);
        while (st.hasMoreTokens()) {
            // Entries are validated in order, so the first invalid one throws and no partial array
            // is returned.
            v.add(validateOrderSpec(cls, st.nextToken()));
        }
        return (OrderingSpecification[]) v.toArray(new OrderingSpecification[v.size()]);
    }

    /**
     * @throws QueryException if the spec is invalid
     */
    private static OrderingSpecification validateOrderSpec(Class cls, String spec) {
        String fieldName = null;
        String orderSpec = null;

        // get the tokens
        StringTokenizer st = new StringTokenizer(spec);
        // Fewer than two tokens makes a nextToken call throw, e.g. "price" alone; userError then
        // throws, so fieldName and orderSpec are never used while null.
        try {
            fieldName = st.nextToken();
            orderSpec = st.nextToken();
        } catch (NoSuchElementException e) {
            // not enough tokens
            userError(spec);
        }
        // A third token, e.g. "price ascending now", is rejected as well.
        if (st.hasMoreTokens()) {
            // too many tokens
            userError(spec);
        }

        // validate the field name
        Field f = validateField(cls, fieldName);

        // The keywords are matched case-sensitively, so "Ascending" is rejected.
        boolean assending = true;
        // check for ordering spec
        if (orderSpec.equals("ascending")) {
            assending = true;
        } else if (orderSpec.equals("descending")) {
            assending = false;
        } else {
            // invalid ordering
            userError(
                    orderSpec + " is not a valid ordering.  It should be either " +
                    "\"ascending\" or \"descending\"."
                    );
        }
        // userError always throws, so this line is reached only with a recognised keyword and a
        // validated field.
        return new OrderingSpecification(f, assending);
    }

    private static Field validateField(Class c, String fieldname) {
        Field f = null;

        // make sure we can locate it thru introspection
        try {
            f = getMemberField(c, fieldname);
        } catch (NoSuchFieldException e) {
            userError(
                    "The field " + fieldname + " is not a public field available " +
                    "in " + c.getName()
                    );
        }

        // check its type
        Class t = f.getType();
        // Types are compared by identity, so only these exact classes pass; a subclass of Date or
        // boolean fields are rejected.
        if (t == String.class || t == int.class || t == Integer.class ||
                t == byte.class || t == Byte.class ||
                t == short.class || t == Short.class ||
                t == char.class || t == Character.class ||
                t == long.class || t == Long.class ||
                t == float.class || t == Float.class ||
                t == double.class || t == Double.class ||
                t == BigInteger.class || t == BigDecimal.class ||
                t == Date.class) {
            return f;
        }
        userError("Fields of type " + t.getName() + " cannot be ordered.");
        // Unreachable because userError always throws; it is needed only because userError is
        // declared void.
        return null;
    }

    /**
     * Searches declared fields of any access, starting at the given class and moving up through
     * superclasses, so a field in a subclass shadows a same-named field higher up.
     */
    private static Field getMemberField(Class c, String fieldName) throws NoSuchFieldException {
        Field f = null;

        Class cls = c;
        // The walk ends once getSuperclass returns null, after Object; superinterfaces are never
        // searched.
        while (cls != null) {
            try {
                f = cls.getDeclaredField(fieldName);
                return f;
            } catch (NoSuchFieldException e) {
            }
            cls = cls.getSuperclass();
        }

        // still didn't find it
        throw new NoSuchFieldException(fieldName);
    }

    protected static void userError(String msg) {
        String message = "Invalid Ordering Specification: " + msg;
        QueryException e = new QueryException(message);
        // Always throws, so callers can treat a call to this method as the end of that code path.
        throw e;
    }
}
