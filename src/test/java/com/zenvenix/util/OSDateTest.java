/*
 * Checks that a transient OSDate serializes with the time last set rather than the one it was
 * constructed with, and that equality follows the time value.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** Transient OSDate. */
public class OSDateTest {

    @Test
    public void serializationKeepsTheCurrentTime() throws Exception {
        OSDate d = new OSDate(123456789L);
        // Setting a different time after construction lets the round trip show that the current
        // value, 5000, is the one written.
        d.setTime(5000L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(d);
        out.close();
        // Deserializes from the bytes just written, in memory, with no file.
        OSDate copy = (OSDate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(5000L, copy.getTime());
    }

    @Test
    public void anOSDateEqualsItselfAndAnotherOfTheSameTime() {
        OSDate d = new OSDate(5000L);
        assertEquals(d, d);
        assertEquals(d, new OSDate(5000L));
        assertNotEquals(d, new OSDate(6000L));
    }
}
