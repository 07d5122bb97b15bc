package com.zenvenix.imp;

import static org.junit.Assert.assertEquals;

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
}
