/*
 * Exercises OSVectorList as an ordinary java.util.List. One bulk test fills it past a bucket,
 * inserts at the front, then checks that a subList view writes through to the parent and shrinks
 * it, and that equals and hashCode agree with a plain list. Smaller tests build their lists with
 * the list helper and probe removeAll, an empty removeRange, and where the cursor of a list
 * iterator sits after add, remove, set and failed moves. Each test builds its own list, so no
 * state passes between tests.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

/** Transient OSVector / OSVectorList and its subList view. */
public class OSVectorListTest {

    @Test
    public void vectorAndListView() {
        OSVectorList<String> v = new OSVectorList<String>();
        for (int i = 0; i < 40; i++)              // more than one 32-slot bucket
            v.add("e" + i);
        // Inserting at index 0 shifts every element up by one, so the size becomes 41 and e32
        // moves to index 33.
        v.insertElementAt("first", 0);
        assertEquals(41, v.size());
        assertEquals("first", v.get(0));
        assertEquals("e39", v.lastElement());
        assertEquals(33, v.indexOf("e32"));

        // The end bound is exclusive, so the view covers parent indexes 1 to 3, which hold e0, e1
        // and e2.
        List<String> view = v.subList(1, 4);
        assertEquals(Arrays.asList("e0", "e1", "e2"), view);
        view.set(1, "X");                          // writes through
        assertEquals("X", v.get(2));
        // Removing view index 0 drops e0 from the parent, so X moves from parent index 2 to 1 and
        // the parent shrinks from 41 to 40.
        view.remove(0);
        assertEquals("X", v.get(1));
        assertEquals(40, v.size());

        assertTrue(v.remove("X"));
        // After X is gone the list is first, e2, e3 and so on; removing from 2 up to size keeps
        // only indexes 0 and 1.
        v.removeRange(2, v.size());
        assertEquals(Arrays.asList("first", "e2"), v);
        // Per the List contract, equality and the hash code depend only on the elements in order,
        // so a plain list of the same two matches.
        assertTrue(v.equals(Arrays.asList("first", "e2")));
        assertEquals(Arrays.asList("first", "e2").hashCode(), v.hashCode());
        v.clear();
        assertTrue(v.isEmpty());
        assertFalse(v.contains("e2"));
    }

    /**
     * Fills a new list through addAll, so each test starts from exactly its own elements.
     */
    private static OSVectorList<String> list(String... elements) {
        OSVectorList<String> v = new OSVectorList<String>();
        v.addAll(Arrays.asList(elements));
        return v;
    }

    @Test
    public void removeAllDropsEveryOccurrence() {
        OSVectorList<String> v = list("a", "b", "a", "c", "a");
        // a occurs three times, and removeAll must drop every copy, not just the first.
        assertTrue(v.removeAll(Arrays.asList("a")));
        assertEquals(Arrays.asList("b", "c"), v);
    }

    @Test
    public void emptyRangeAtTheEndRemovesNothing() {
        OSVectorList<String> v = list("a", "b");
        // From equal to size is an empty range at the very end; it must neither throw nor change
        // the list.
        v.removeRange(2, 2);
        assertEquals(Arrays.asList("a", "b"), v);
    }

    @Test
    public void listIteratorAddInsertsBeforeTheCursor() {
        OSVectorList<String> v = list("a", "b");
        ListIterator<String> it = v.listIterator();
        // add puts x before the element next would return, so the cursor moves from 0 to 1 and
        // next still yields a.
        it.add("x");
        assertEquals(1, it.nextIndex());
        assertEquals("a", it.next());
        assertEquals(Arrays.asList("x", "a", "b"), v);
    }

    @Test
    public void listIteratorRemoveAfterPreviousKeepsTheCursor() {
        OSVectorList<String> v = list("a", "b", "c");
        // Starting at 3 puts the cursor after c; once previous and remove take c out, the cursor
        // is at 2, so previous gives b.
        ListIterator<String> it = v.listIterator(3);
        assertEquals("c", it.previous());
        it.remove();
        assertEquals("b", it.previous());
    }

    @Test
    public void subListIteratorRemovesAndSetsItsLastElement() {
        OSVectorList<String> v = list("a", "b", "c", "d");
        List<String> view = v.subList(1, 3);
        ListIterator<String> it = view.listIterator();
        it.next();
        it.next();
        // Two next calls reach view index 1, which is parent c; set replaces it with C and remove
        // drops that same element, leaving one element in the view.
        it.set("C");
        it.remove();
        assertEquals(Arrays.asList("a", "b", "d"), v);
        assertEquals(1, view.size());
    }

    @Test
    public void failedNextOrPreviousLeavesTheCursor() {
        OSVectorList<String> v = list("a", "b");
        ListIterator<String> it = v.listIterator();
        // previous fails at the start; the cursor must stay at 0, so next still returns a.
        try { it.previous(); } catch (java.util.NoSuchElementException expected) { }
        assertEquals("a", it.next());
        it = v.listIterator(2);
        // next fails at the end; the cursor must stay at 2, so previous still returns b.
        try { it.next(); } catch (java.util.NoSuchElementException expected) { }
        assertEquals("b", it.previous());
    }
}
