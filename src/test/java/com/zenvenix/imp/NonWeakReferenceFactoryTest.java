/*
 * Checks that NonWeakReferenceFactory, built without an object manager, marks a string reference
 * non-DMA when it comes from createNonDMAReference, while create with the same string, type code
 * and count gives one that is not.
 */
package com.zenvenix.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** References made by the strong (non-weak) reference factory, without a session. */
public class NonWeakReferenceFactoryTest {

    @Test
    public void nonDMAStringReferenceIsNonDMALikeTheOtherFactories() {
        ObjectReferenceFactory f = new NonWeakReferenceFactory(null);
        ObjectReference nonDMA = f.createNonDMAReference("abc", null, 0, Utilities.getStringTypeCode(), 3);
        assertTrue(nonDMA.isNonDMA());
        assertEquals(3, nonDMA.getArrayElementCount());
        assertFalse(f.create("abc", null, 0, Utilities.getStringTypeCode(), 3).isNonDMA());
    }
}
