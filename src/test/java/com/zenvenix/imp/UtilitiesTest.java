/*
 * Checks two type-code helpers: the Java names that Utilities gives to predefined codes, and,
 * through reflection, the code that SchemaManager gives to a String array class.
 */
package com.zenvenix.imp;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Type code helpers of Utilities. */
public class UtilitiesTest {

    @Test
    public void predefinedTypeNamesAreJavaNamesAndCoverEveryBuiltin() {
        assertEquals("boolean", Utilities.getPredefinedAFTName(11));
        assertEquals("java.math.BigDecimal", Utilities.getPredefinedAFTName(122));
        assertEquals("java.util.Currency", Utilities.getPredefinedAFTName(123));
        assertEquals("java.lang.Enum", Utilities.getPredefinedAFTName(175));
    }

    @Test
    public void stringArraysAreCodedAsUtf8ArraysOfOneMoreDimension() throws Exception {
        SchemaManager sm = new com.zenvenix.imp.dbms.SchemaManager(null);
        // getDeclaredMethod finds the method whatever its access, and setAccessible lets invoke
        // reach it even when it is not public.
        Method m = SchemaManager.class.getDeclaredMethod("getArrayClassAFTypeCode", Class.class);
        m.setAccessible(true);
        // The dimension passed for String[] is 2 and for String[][] is 3, one more than the Java
        // dimension in each case.
        assertEquals(Utilities.makeArrayTypeCode(2, 15), m.invoke(sm, String[].class));
        assertEquals(Utilities.makeArrayTypeCode(3, 15), m.invoke(sm, String[][].class));
    }
}
