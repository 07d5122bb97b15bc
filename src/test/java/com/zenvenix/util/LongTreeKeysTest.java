/*
 * Stores string and byte-array keys longer than a b-tree node holds in OSTreeMapString,
 * OSTreeMapByteArray and a string index of an OSTreeSet, and checks across transactions that they
 * are found, ordered and removed correctly. The two long keys share their first 30 characters and
 * differ only in their tails, so a comparison must read past the shared part to tell them apart.
 * The short key checks that keys which fit a node sort correctly among long ones. Each test gets a
 * new database from openDatabase, and terminate closes its session.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvenix.Database;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tree map and index keys too long for a b-tree node, whose rest the tree keeps in an overflow
 * array, on the server back end (the stand-in of the server).
 */
public class LongTreeKeysTest {

    /** Two keys of 40 characters that share their first 30, and one of 27 that fits a node. */
    private static final String PREFIX = "a long key sharing 30 chars:: ";
    /**
     * PREFIX is 30 characters and each tail 10, so both keys are 40 characters long.
     */
    private static final String LONG_A = PREFIX + "first one!", LONG_B = PREFIX + "second one";
    private static final String SHORT = "twenty-seven chars, no more";

    private static int count;
    private Session session;
    private Database db;

    @Before
    public void openDatabase() {
        session = ServerBackEndTest.open();
        db = Database.create("/sp/longkeys" + count++, Database.allRead | Database.allWrite);
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    @Test
    public void longStringAndByteArrayKeysAreStoredFoundAndRemoved() {
        Transaction tx = Transaction.begin(7);
        OSTreeMapString<Integer> strings = new OSTreeMapString<Integer>(db);
        // Put out of order, so the keySet order checked later shows sorting, not insertion order.
        strings.put(LONG_B, 2);
        strings.put(SHORT, 0);
        strings.put(LONG_A, 1);
        OSTreeMapByteArray<String> bytes = new OSTreeMapByteArray<String>(db);
        bytes.put(LONG_A.getBytes(), "a");
        db.createRoot("strings", strings);
        db.createRoot("bytes", bytes);
        tx.commit();

        tx = Transaction.begin(7);
        strings = (OSTreeMapString<Integer>) db.getRoot("strings");
        bytes = (OSTreeMapByteArray<String>) db.getRoot("bytes");
        assertEquals(Integer.valueOf(1), strings.get(LONG_A));
        assertEquals(Integer.valueOf(2), strings.get(LONG_B));
        assertEquals(Integer.valueOf(0), strings.get(SHORT));
        // Shares the 30-character prefix but has another tail, so no entry is found.
        assertNull(strings.get(PREFIX + "third one!"));
        // LONG_A sorts before LONG_B because 'f' comes before 's' after the shared prefix; both
        // sort before SHORT because 'a' comes before 't'.
        assertEquals(Arrays.asList(LONG_A, LONG_B, SHORT), new ArrayList<String>(strings.keySet()));
        assertEquals("a", bytes.get(LONG_A.getBytes()));
        assertFalse(bytes.containsKey(LONG_B.getBytes()));
        assertArrayEquals(LONG_A.getBytes(), (byte[]) bytes.keySet().iterator().next());
        // remove returns the old value, and the removal is checked again after the commit.
        assertEquals(Integer.valueOf(1), strings.remove(LONG_A));
        tx.commit();

        tx = Transaction.begin(6);
        strings = (OSTreeMapString<Integer>) db.getRoot("strings");
        assertFalse(strings.containsKey(LONG_A));
        assertTrue(strings.containsKey(LONG_B));
        tx.commit();
    }

    @Test
    public void aStringIndexOfATreeSetFindsLongKeys() {
        Transaction tx = Transaction.begin(7);
        OSTreeSet<Item> items = new OSTreeSet<Item>(db);
        items.addIndex(Item.class, "s", true, false);
        items.add(new Item(1, LONG_A));
        items.add(new Item(2, LONG_B));
        db.createRoot("items", items);
        tx.commit();

        tx = Transaction.begin(6);
        items = (OSTreeSet<Item>) db.getRoot("items");
        IndexMap index = items.getIndex(Item.class, "s", true);
        assertEquals(2, ((Item) index.get(LONG_B)).n());
        assertEquals(1, ((Item) index.get(LONG_A)).n());
        // PREFIX is a proper prefix of both keys but equals neither, so the exact lookup finds
        // nothing.
        assertNull(index.get(PREFIX));
        tx.commit();
    }

    @Test
    public void aSubstringSearchOfAStringIndexIgnoresTheCaseOfNonAsciiKeys() {
        Transaction tx = Transaction.begin(7);
        OSTreeSet<Item> items = new OSTreeSet<Item>(db);
        items.addIndex(Item.class, "s", true, false);
        items.add(new Item(1, "\u00c6r\u00f8"));
        items.add(new Item(2, PREFIX + "on \u00c6R\u00d8"));
        items.add(new Item(3, "Oslo"));
        // Matches come in index order: item 2's key begins with 'a' and sorts ahead of item 1's,
        // which begins with U+00C6. The lower-case pattern finds both the mixed-case and the
        // upper-case key but not Oslo.
        IndexIterator matches = items.getIndex(Item.class, "s", true).iterator();
        List<Integer> found = new ArrayList<Integer>();
        while (matches.advanceToSubstringMatch("\u00e6r\u00f8", true))
            found.add(((Item) matches.currentValue()).n());
        assertEquals(Arrays.asList(2, 1), found);
        tx.commit();
    }
}
