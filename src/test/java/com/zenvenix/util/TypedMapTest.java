/*
 * Checks TypedMap, whose constructor fixes a key class, a value class and two flags. In the first
 * test those flags let in a null key and keep out a null value. The first test walks typed puts,
 * rejected keys and values, equality and hash codes against a HashMap, and removal through the
 * entry and value views. Another test shows that comparing with maps or sets holding keys the map
 * refuses gives false. The last test round-trips a map through Java serialization and checks that
 * its value type still holds.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class TypedMapTest {

    @Test
    public void typedKeysValuesNullsAndViews() {
        TypedMap m = new TypedMap(10, String.class, Integer.class, true, false);
        m.put("a", 1);
        m.put(null, 2);                            // null keys allowed here
        assertEquals(2, m.get(null));
        try {
            // The Integer key 3 is not a String, so put throws ClassCastException.
            m.put(3, 3);
            fail();
        } catch (ClassCastException expected) {
        }
        try {
            m.put("b", null);                      // null values are not
            fail();
        } catch (NullPointerException expected) {
        }

        Map<String, Integer> same = new HashMap<String, Integer>();
        same.put("a", 1);
        same.put(null, 2);
        // Following the Map contract, a HashMap with the same two entries, the null key included,
        // is equal and has the same hash code.
        assertTrue(m.equals(same));
        assertEquals(same.hashCode(), m.hashCode());
        assertTrue(m.keySet().contains(null));
        assertTrue(m.values().contains(2));

        // Removing through the entry-set iterator deletes the null-key entry from the map itself.
        for (Iterator i = m.entrySet().iterator(); i.hasNext();)
            if (((Map.Entry) i.next()).getKey() == null)
                i.remove();
        assertFalse(m.containsKey(null));
        // Removing value 1 deletes the entry a=1, the last one left, so the map is empty.
        assertTrue(m.values().remove(1));
        assertTrue(m.isEmpty());
        assertNull(m.get("a"));
    }

    /** A map or set holding keys this map refuses is unequal, not an error. */
    @Test
    public void unequalToMapsWithForeignOrNullKeys() {
        TypedMap m = new TypedMap(10, String.class, Integer.class, false, false);
        m.put("a", 1);
        Map<Object, Object> other = new HashMap<Object, Object>();
        other.put(1, 1);
        // other holds an Integer key that this map refuses; equals must answer false instead of
        // throwing.
        assertFalse(m.equals(other));
        assertFalse(m.entrySet().equals(other.entrySet()));
        other.clear();
        other.put(null, 1);
        // A key set holding null must also compare unequal.
        assertFalse(m.keySet().equals(other.keySet()));
    }

    /** Only Object.class travels as a marker; an interface value type survives serialization. */
    @Test
    public void serializedMapKeepsInterfaceValueType() throws Exception {
        TypedMap m = new TypedMap(10, String.class, CharSequence.class, false, false);
        m.put("a", "b");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(m);
        out.close();
        // The copy is a new map read back from the bytes; its value type must still be
        // CharSequence.
        TypedMap copy = (TypedMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("b", copy.get("a"));
        try {
            // The Integer 3 is no CharSequence, so the copy still refuses it.
            copy.put("x", 3);
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
