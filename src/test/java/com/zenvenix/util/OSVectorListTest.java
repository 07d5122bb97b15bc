package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Transient OSVector / OSVectorList and its subList view. */
public class OSVectorListTest {

    @Test
    public void vectorAndListView() {
        OSVectorList<String> v = new OSVectorList<String>();
        for (int i = 0; i < 40; i++)              // more than one 32-slot bucket
            v.add("e" + i);
        v.insertElementAt("first", 0);
        assertEquals(41, v.size());
        assertEquals("first", v.get(0));
        assertEquals("e39", v.lastElement());
        assertEquals(33, v.indexOf("e32"));

        List<String> view = v.subList(1, 4);
        assertEquals(Arrays.asList("e0", "e1", "e2"), view);
        view.set(1, "X");                          // writes through
        assertEquals("X", v.get(2));
        view.remove(0);
        assertEquals("X", v.get(1));
        assertEquals(40, v.size());

        assertTrue(v.remove("X"));
        v.removeRange(2, v.size());
        assertEquals(Arrays.asList("first", "e2"), v);
        assertTrue(v.equals(Arrays.asList("first", "e2")));
        assertEquals(Arrays.asList("first", "e2").hashCode(), v.hashCode());
        v.clear();
        assertTrue(v.isEmpty());
        assertFalse(v.contains("e2"));
    }
}
