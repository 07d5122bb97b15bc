/*
 * Checks QueryTranslate, which turns query and path strings into C-like expression text for an
 * element class, without a running server. translator builds a database object by reflection and a
 * translator for com.acme.Part. compare drives doComparison with one field and one operand and
 * returns the text written to output. error runs a call and returns its
 * InvalidQueryStringException message.
 */
package com.zenvenix.coll.imp;

import static org.junit.Assert.assertEquals;

import com.zenvenix.Database;
import com.zenvenix.Field;
import com.zenvenix.coll.InvalidQueryStringException;
import java.lang.reflect.Constructor;
import org.junit.Test;

/**
 * The parts of the translation that run without the server. A path element found in the schema
 * registers its class with the server, so comparisons are checked through doComparison directly.
 */
public class QueryTranslateTest {

    private static QueryTranslate translator(boolean allowFreeVariables) {
        try {
            // Takes the first declared constructor of the server's Database class and makes it
            // accessible, so a database object exists without one being opened.
            Constructor<?> c = Class.forName("com.zenvenix.imp.dbms.sp.Database").getDeclaredConstructors()[0];
            c.setAccessible(true);
            Database db = (Database) c.newInstance(null, 5, "db", 3, null);
            return new QueryTranslate("com.acme.Part", db, allowFreeVariables);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String compare(Field f, String op, int opType, String constant, int constType, boolean pathFirst) {
        QueryTranslate qt = translator(true);
        // input is the text that error messages quote at the end, so every comparison error below
        // ends with in q.
        qt.input = "q";
        // Int and long fields are written by bare name, other fields with () appended, e.g. name()
        // or owner().
        String path = f.getName() + (f.getType() == Field.IntType || f.getType() == Field.LongType ? "" : "()");
        // pathFirst decides which operand goes on the left: the path for true, the constant for
        // false.
        qt.doComparison(f, "com.acme.Part", op, opType, constant, constType,
                        pathFirst ? path : constant, pathFirst ? constant : path, pathFirst);
        return qt.output.toString();
    }

    private static String error(Runnable r) {
        try {
            r.run();
        } catch (InvalidQueryStringException e) {
            return e.getMessage();
        }
        // Reached only when no exception was thrown; any other exception type propagates
        // unchanged.
        throw new AssertionError("InvalidQueryStringException expected");
    }

    @Test
    public void elementTypeAndPreTranslatedQuery() {
        QueryTranslate qt = translator(false);
        // The element type is the class name with dots turned into underscores, plus a pointer
        // star.
        assertEquals("com_acme_Part*", qt.getCppElementType());
        // Text after a leading ] is returned as it stands, without parsing.
        assertEquals("weight()->x==3", qt.translateQuery("]weight()->x==3"));
    }

    @Test
    public void comparisons() {
        // Ints compare directly and strings go through strcmp against 0. A variable operand v is
        // cast to the field's type: (int)v, a dereferenced pointer for long, (void*)v for a
        // reference, and (char *)v for a string.
        assertEquals("size==42", compare(Field.createInt("size"), "==", 1, "42", 7, true));
        assertEquals("strcmp(name(),\"bolt\")<0", compare(Field.createString("name"), "<", 2, "\"bolt\"", 6, true));
        assertEquals("strcmp((char *)v,name())!=0", compare(Field.createString("name"), "!=", 1, "v", 5, false));
        assertEquals("size>=(int)v", compare(Field.createInt("size"), ">=", 2, "v", 5, true));
        assertEquals("*(os_dma_8byte_signed_int*)v<count", compare(Field.createLong("count"), "<", 2, "v", 5, false));
        assertEquals("owner()==(void*)v", compare(Field.createClass("owner", "com.acme.Person"), "==", 1, "v", 5, true));
    }

    @Test
    public void comparisonErrors() {
        // A constant whose type differs from the field's is refused, including an int constant
        // against a long field; an ordering operator on a reference field is refused outright.
        assertEquals("Invalid query string: Field com.acme.Part.size of type int does not match constant \"x\" of type String in q",
                     error(() -> compare(Field.createInt("size"), "==", 1, "\"x\"", 6, true)));
        assertEquals("Invalid query string: Field com.acme.Part.count of type long does not match constant 3 of type int in q",
                     error(() -> compare(Field.createLong("count"), "==", 1, "3", 7, true)));
        assertEquals("Invalid query string: Field com.acme.Part.owner of type com.acme.Person is of reference type; "
                     + "relational comparisons are not allowed in q",
                     error(() -> compare(Field.createClass("owner", "com.acme.Person"), "<", 2, "v", 5, true)));
    }

    @Test
    public void syntaxErrors() {
        // Locations give the start..end offsets of the offending token, end exclusive; in "a" == 5
        // a path is expected where the 5 stands, at 7..8. An empty input leaves nothing after in.
        String[][] bad = {
            {"", "Invalid query string: Empty query string in "},
            {"(", "Invalid query string: Expected close parenthesis at locations 0..1 in ("},
            {"\"a\" == 5", "Invalid query string: Expected a path at locations 7..8 in \"a\" == 5"},
            {"5 5", "Invalid query string: Expected comparison operator at locations 2..3 in 5 5"},
            {")", "Invalid query string: Extra text after end of query string at locations 0..1 in )"},
            {"==", "Invalid query string: Unexpected == at locations 0..2 in =="}};
        for (String[] b : bad)
            assertEquals(b[1], error(() -> translator(false).translateQuery(b[0])));
        assertEquals("Invalid path string: Empty path string in ", error(() -> translator(false).translatePath("")));
        assertEquals("Invalid path string: Path does not start with an identifier at locations 0..1 in 1",
                     error(() -> translator(false).translatePath("1")));
    }
}
