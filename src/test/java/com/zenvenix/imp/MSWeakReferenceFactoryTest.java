/*
 * Checks that ObjectReferenceFactory.createFactory returns the factory class asked for. It also
 * checks that MSWeakReferenceFactory makes plain, array and non-DMA references that keep the type
 * codes and counts they were given.
 */
package com.zenvenix.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MSWeakReferenceFactoryTest {

    @Test
    public void factoryIsChosenByClassAndMakesReferences() {
        ObjectReferenceFactory f = ObjectReferenceFactory.createFactory(null, MSWeakReferenceFactory.class);
        assertTrue(f instanceof MSWeakReferenceFactory);

        Object target = new Object();
        // The reference is also a HashBucket holding the target; clearReferenceObject drops the
        // target, after which getElement returns null.
        ObjectReference scalar = f.create(target, null, 40, 100, -1);
        assertEquals(100, scalar.getAFTypeCode());
        assertFalse(scalar.isNonDMA());
        HashBucket bucket = (HashBucket) scalar;
        assertSame(target, bucket.getElement());
        bucket.clearReferenceObject();
        assertNull(bucket.getElement());

        ObjectReference strings = f.create(new String[11], null, 8, Utilities.makeArrayTypeCode(1, 15), 11);
        assertEquals(11, strings.getArrayElementCount());
        assertFalse(strings.isNonDMA());

        // A non-DMA reference keeps its type code and count and reports one dimension.
        ObjectReference nonDMA = f.createNonDMAReference("abc", null, 8, 12648463, 3);
        assertTrue(nonDMA.isNonDMA());
        assertEquals(12648463, nonDMA.getAFTypeCode());
        assertEquals(3, nonDMA.getArrayElementCount());
        assertEquals(1, nonDMA.getArrayDimensions());
    }
}
