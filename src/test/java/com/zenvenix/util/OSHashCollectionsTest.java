/*
 * Exercises the transient hash collections with no database. It covers map and set behaviour and
 * equality with java.util collections, duplicate counting in the bag, table growth at the load
 * threshold, and iterator removal next to collisions in the small map and set. It also covers null
 * values and iterators that fail after an outside change. Several tests read the table field
 * directly to check slot counts.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Transient OSHashMap, OSHashSet and OSHashBag: no session, no database. */
public class OSHashCollectionsTest {

    @Test
    public void hashMapPutGetRemoveIterateEquals() {
        OSHashMap<String, Integer> m = new OSHashMap<String, Integer>();
        assertNull(m.put("a", 1));
        m.put("b", 2);
        // put replaces the value and returns the old one, 1.
        assertEquals(Integer.valueOf(1), m.put("a", 10));
        assertEquals(Integer.valueOf(10), m.get("a"));
        assertEquals(2, m.size());

        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("a", 10);
        expected.put("b", 2);
        // Equality is by content, so a java.util.HashMap with the same mappings is equal.
        assertTrue(m.equals(expected));
        assertEquals(expected.keySet(), new HashSet<String>(m.keySet()));
        int sum = 0;
        for (Map.Entry<String, Integer> e : m.entrySet())
            sum += e.getValue();
        assertEquals(12, sum);

        assertEquals(Integer.valueOf(2), m.remove("b"));
        assertNull(m.remove("b"));
        assertFalse(m.containsKey("b"));
        assertFalse(m.equals(expected));
        try {
            // A null key is refused with NullPointerException.
            m.put(null, 1);
            fail();
        } catch (NullPointerException expectedNpe) {
        }
    }

    @Test
    public void hashSetAddContainsRemoveIterateEquals() {
        OSHashSet<String> s = new OSHashSet<String>();
        assertTrue(s.add("x"));
        assertTrue(s.add("y"));
        assertFalse(s.add("x"));
        assertTrue(s.contains("y"));
        assertTrue(s.equals(new HashSet<String>(Arrays.asList("x", "y"))));
        // The hash code matches HashSet's for the same elements, as the Set contract requires.
        assertEquals(new HashSet<String>(Arrays.asList("x", "y")).hashCode(), s.hashCode());

        for (Iterator<String> i = s.iterator(); i.hasNext();)
            if (i.next().equals("x"))
                i.remove();
        assertEquals(1, s.size());
        assertFalse(s.contains("x"));
        assertTrue(s.remove("y"));
        assertTrue(s.isEmpty());
    }

    @Test
    public void hashBagCountsDuplicates() {
        OSHashBag<String> b = new OSHashBag<String>();
        b.add("p");
        b.add("p");
        b.add("q");
        // size counts each occurrence, so two p and one q give 3.
        assertEquals(3, b.size());
        assertEquals(2, b.duplicateCount("p"));
        List<String> seen = new ArrayList<String>();
        // Iteration yields every occurrence, so p appears twice.
        for (String e : b)
            seen.add(e);
        assertEquals(3, seen.size());
        assertEquals(2, Collections.frequency(seen, "p"));

        assertTrue(b.remove("p"));
        assertEquals(1, b.duplicateCount("p"));
        assertTrue(b.remove("p"));
        assertFalse(b.contains("p"));
        // Once the count of p reaches zero, remove returns false.
        assertFalse(b.remove("p"));
        assertEquals(1, b.size());
    }

    @Test
    public void hashBagAddAllAddsEveryOccurrence() {
        OSHashBag<String> b = new OSHashBag<String>();
        b.add("a");
        // addAll adds each occurrence, duplicates included; a was already there once, giving 2.
        assertTrue(b.addAll(Arrays.asList("a", "b", "b")));
        assertEquals(4, b.size());
        assertEquals(2, b.duplicateCount("a"));
        assertEquals(2, b.duplicateCount("b"));
    }

    /** Persistent hash codes handed out in a burst still spread over the table. */
    @Test
    public void hashPersistentCodesDoNotRepeatWithinAMillisecond() {
        HashSet<Integer> codes = new HashSet<Integer>();
        for (int i = 0; i < 100; i++)
            codes.add(HashPersistent.getNextHashCode());
        assertTrue(codes.size() > 90);
    }

    /** The table grows to the next prime slot count once it holds load factor * slots entries. */
    @Test
    public void tableGrowsAtThresholdAndKeepsEntries() {
        OSHashMap<Integer, Integer> m = new OSHashMap<Integer, Integer>(1);
        assertEquals(5, m.table.length);      // at least 5 slots at load factor 10
        // 50 entries reach the threshold of 5 slots times load factor 10 without passing it, so
        // the table does not grow.
        for (int i = 0; i < 50; i++)
            m.put(i, i);
        assertEquals(5, m.table.length);
        m.put(50, 50);                         // 51st entry passes threshold 50
        assertEquals(7, m.table.length);       // nextPrime(50 * 3 / 2 / 10)
        // Every entry is still found after the rehash to 7 slots.
        for (int i = 0; i < 51; i++)
            assertEquals(Integer.valueOf(i), m.get(i));

        // Lazy: no table is allocated until the first put; then 50 at load factor 10 gives 5
        // slots.
        OSHashtable<String, String> lazy = new OSHashtable<String, String>(50, true, 10f);
        assertTrue(lazy.isLazy());
        assertEquals(0, lazy.size());
        lazy.put("k", "v");
        assertFalse(lazy.isLazy());
        assertEquals(5, lazy.table.length);
        // A table that is not lazy, with load factor 0.75, starts at 11 slots even for capacity 1.
        assertEquals(11, new OSHashtable<String, String>(1, false, 0.75f).table.length);

        OSHashtable<Integer, Integer> resized = new OSHashtable<Integer, Integer>(50, true, 10f);
        resized.resize(500);                   // still lazy: 53 slots at load factor 10
        // 60 entries stay far below the threshold of 53 times 10, so the table keeps 53 slots.
        for (int i = 0; i < 60; i++)
            resized.put(i, i);
        assertEquals(53, resized.table.length);
    }

    /** Removing after a look-ahead hasNext() still rescans the slot the backward shift refilled. */
    @Test
    public void smallCollectionsIteratorRemoveAfterHasNext() {
        OSSmallSet<Integer> s = new OSSmallSet<Integer>();
        s.add(0);
        s.add(5);                              // same home slot of 5, so 5 sits behind 0
        List<Object> seen = new ArrayList<Object>();
        // hasNext() looks ahead before the remove; removing 0 shifts 5 back into 0's slot, and the
        // iterator must still return 5 once.
        for (Iterator<Integer> i = s.iterator(); i.hasNext();) {
            Integer e = i.next();
            seen.add(e);
            if (i.hasNext() && e == 0)
                i.remove();
        }
        assertEquals(Arrays.asList(0, 5), seen);

        OSSmallMap<Integer, String> m = new OSSmallMap<Integer, String>();
        m.put(0, "a");
        m.put(10, "b");
        seen.clear();
        for (Iterator<Map.Entry<Integer, String>> i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Integer, String> e = i.next();
            seen.add(e.getValue());
            // Same case for map entries: after removing key 0 the iterator must still return "b",
            // and only key 10 remains.
            if (i.hasNext() && e.getKey() == 0)
                i.remove();
        }
        assertEquals(Arrays.asList("a", "b"), seen);
        assertEquals(Collections.singletonMap(10, "b"), m);
    }

    /** A key that wrapped round to the first slot is returned once, though a removal moves it up. */
    @Test
    public void smallMapIteratorRemoveReturnsAWrappedKeyOnce() {
        OSSmallMap<Integer, String> m = new OSSmallMap<Integer, String>();
        m.put(8, "a");                         // the last of 5 slots
        m.put(18, "b");                        // the same home slot, so it wraps to the first
        List<Object> seen = new ArrayList<Object>();
        // 18 sits in the first slot, so it comes first; removing 8 moves 18 up, and it must not be
        // returned a second time.
        for (Iterator<Integer> i = m.keySet().iterator(); i.hasNext();) {
            Integer k = i.next();
            seen.add(k);
            if (k == 8)
                i.remove();
        }
        assertEquals(Arrays.asList(18, 8), seen);
        assertEquals(Collections.singletonMap(18, "b"), m);
    }

    /** A null value is a mapping only where the key is present. */
    @Test
    public void smallMapNullValues() {
        OSSmallMap<String, String> m = new OSSmallMap<String, String>();
        m.put("a", null);
        Map<String, String> other = Collections.singletonMap("b", null);
        // Both maps give null for "b", but only other has the key, so the maps differ.
        assertFalse(m.equals(other));
        assertTrue(m.equals(Collections.singletonMap("a", null)));
        Map.Entry<String, String> absent = other.entrySet().iterator().next();
        // The entry b=null is not in m, since m has no key "b", even though m.get("b") is null.
        assertFalse(m.entrySet().contains(absent));
        assertFalse(m.entrySet().remove(absent));
        // Removes the one mapping whose value is null, leaving m empty.
        assertTrue(m.values().remove(null));
        assertTrue(m.isEmpty());
    }

    @Test
    public void iteratorsFailAfterOutsideChange() {
        OSHashMap<String, String> m = new OSHashMap<String, String>();
        m.put("a", "1");
        m.put("b", "2");
        Iterator<String> keys = m.keySet().iterator();
        keys.next();
        keys.remove();                          // own removal keeps the iterator valid
        assertEquals(1, m.size());
        // An outside put after the iterator's own removal makes the next call throw.
        m.put("c", "3");
        try {
            keys.next();
            fail();
        } catch (ConcurrentModificationException expected) {
        }

        OSHashSet<String> s = new OSHashSet<String>();
        s.add("a");
        Iterator<String> it = s.iterator();
        // An add after the iterator is created makes its first next call throw.
        s.add("b");
        try {
            it.next();
            fail();
        } catch (ConcurrentModificationException expected) {
        }

        OSHashBag<String> b = new OSHashBag<String>();
        b.add("a");
        b.add("b");
        Iterator<String> bi = b.iterator();
        // removeAll changes the bag outside the iterator, so next throws.
        b.removeAll(Arrays.asList("a", "b"));
        try {
            bi.next();
            fail();
        } catch (ConcurrentModificationException expected) {
        }
    }
}
