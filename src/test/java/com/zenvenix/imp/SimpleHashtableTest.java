/*
 * Fills a SimpleHashtable with a thousand int keys, negative ones included, then checks lookups,
 * that put and remove return the value they displace, and that clear empties the table.
 */
package com.zenvenix.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SimpleHashtableTest {

    @Test
    public void putGetReplaceAndRemoveSurviveGrowth() {
        SimpleHashtable t = new SimpleHashtable(11);
        for (int k = -500; k < 500; k++) {
            t.put(k, "v" + k);
        }
        assertEquals("v-500", t.get(-500));
        assertEquals("v499", t.put(499, "new"));
        assertEquals("new", t.get(499));
        assertEquals("v7", t.remove(7));
        assertNull(t.get(7));
        assertNull(t.remove(7));
        t.clear();
        assertNull(t.get(0));
    }
}
