/*
 * Runs OSTreeMapInteger, OSTreeMapString and OSTreeSet inside a database on the server back end.
 * openDatabase opens a session and a new database for each test, and terminate closes the session.
 * Work happens in transactions begun with Transaction.begin and ended by commit. Data written in
 * one transaction is read back in a later one through named database roots, so the tests check
 * what was stored. The tests cover key order across b-tree splits and merges, the entry view of a
 * map, a unique index on an item set, queries that use that index, and installing the type
 * summary.
 */
package com.zenvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStorePersistentTypeSummary;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import com.zenvenix.util.query.Query;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tree maps and sets in a database on the server back end (the stand-in of the server). */
public class TreeCollectionsTest {

    /**
     * Raised on every setup, so each test creates its database under a new name.
     */
    private static int count;
    private Session session;
    private Database db;

    @Before
    public void openDatabase() {
        session = ServerBackEndTest.open();
        // The two flags are combined so the database is open for both reading and writing.
        db = Database.create("/sp/trees" + count++, Database.allRead | Database.allWrite);
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    /** Checks the map's b-tree, and that it grew a level and lost it again. */
    private static void assertSplitAndMerged(OSTreeMap<?, ?> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectStore.fetch(map);
        assertTrue(map.getBTree().checkValid(new PrintStream(out, true)));
        map.getBTree().printStats(new PrintStream(out, true));
        // In dotall mode the pattern requires the stats to report exactly 1 height increase and
        // exactly 1 decrease; the whole output becomes the failure message.
        assertTrue(out.toString(), out.toString().matches("(?s).*Height increases: +1\n.*Height decreases: +1\n.*"));
    }

    @Test
    public void treeMapsKeepKeyOrderThroughSplitsAndMerges() {
        Transaction tx = Transaction.begin(7);
        OSTreeMapInteger<String> ints = new OSTreeMapInteger<String>(db);
        OSTreeMapString<Integer> strings = new OSTreeMapString<Integer>(db);
        // Inserts 1000 keys, -500 to 499 in one map and key 500 to key 1499 in the other, enough
        // for both trees to grow.
        for (int i = -500; i < 500; i++) {
            ints.put(i, "v" + i);
            strings.put("key " + (1000 + i), i);
        }
        // Naming both maps as roots lets the next transaction find them again.
        db.createRoot("ints", ints);
        db.createRoot("strings", strings);
        tx.commit();

        tx = Transaction.begin(7);
        ints = (OSTreeMapInteger<String>) db.getRoot("ints");
        strings = (OSTreeMapString<Integer>) db.getRoot("strings");
        assertEquals(1000, ints.size());
        assertEquals("v-7", ints.get(-7));
        assertEquals(Integer.valueOf(3), strings.get("key 1003"));
        // Copying the key set keeps iteration order, which must rise strictly from -500 to 499.
        List<Integer> keys = new ArrayList<Integer>(ints.keySet());
        assertEquals(Integer.valueOf(-500), keys.get(0));
        assertEquals(Integer.valueOf(499), keys.get(999));
        for (int i = 1; i < keys.size(); i++)
            assertTrue(keys.get(i - 1) < keys.get(i));
        // Removes the 990 lowest entries of each map, -500 to 489, leaving 490 to 499; each remove
        // returns the stored value.
        for (int i = -500; i < 490; i++) {
            assertEquals("v" + i, ints.remove(i));
            assertEquals(Integer.valueOf(i), strings.remove("key " + (1000 + i)));
        }
        // -1 went in the loop, so a second remove finds nothing and returns null.
        assertNull(ints.remove(-1));
        assertFalse(ints.containsKey(0));
        // key 1499 comes from i = 499, which the loop never reaches.
        assertTrue(strings.containsKey("key 1499"));
        tx.commit();

        tx = Transaction.begin(6);
        ints = (OSTreeMapInteger<String>) db.getRoot("ints");
        assertEquals(10, ints.size());
        assertEquals(Integer.valueOf(490), ints.keySet().iterator().next());
        // Both trees grew to 1000 entries and shrank to 10, so each must show one level gained and
        // one lost.
        assertSplitAndMerged(ints);
        assertSplitAndMerged((OSTreeMap<?, ?>) db.getRoot("strings"));
        tx.commit();
    }

    @Test
    public void theEntryViewOfATreeMapRemovesOnlyAnEntryOfTheSameKeyAndValue() {
        Transaction tx = Transaction.begin(7);
        OSTreeMapInteger<String> map = new OSTreeMapInteger<String>(db);
        map.put(1, "one");
        Set<Map.Entry<Integer, String>> entries = map.entrySet();
        // An entry is removed only when both key and value match; a wrong value or a wrong key
        // leaves the map as it was.
        assertFalse(entries.remove(new AbstractMap.SimpleEntry<Integer, String>(1, "two")));
        assertFalse(entries.remove(new AbstractMap.SimpleEntry<Integer, String>(2, "one")));
        assertEquals("one", map.get(1));
        assertTrue(entries.remove(new AbstractMap.SimpleEntry<Integer, String>(1, "one")));
        assertTrue(map.isEmpty());
        tx.commit();
    }

    /** A tree set of items with an ordered index on n that takes no duplicates, as a root. */
    private OSTreeSet<Item> indexedItems(Item... items) {
        OSTreeSet<Item> set = new OSTreeSet<Item>(db);
        set.addAll(Arrays.asList(items));
        // The index is added after addAll, so it must also cover elements already in the set.
        set.addIndex(Item.class, "n", true, false);
        // Each test has its own database, so the fixed root name items does not clash between
        // tests.
        db.createRoot("items", set);
        return set;
    }

    @Test
    public void anIndexOfATreeSetFindsRefusesDuplicatesAndMisses() {
        Transaction tx = Transaction.begin(7);
        indexedItems(new Item(1, "one"), new Item(2, "two"));
        tx.commit();
        tx = Transaction.begin(7);
        OSTreeSet<Item> items = (OSTreeSet<Item>) db.getRoot("items");
        IndexMap index = items.getIndex(Item.class, "n", true);
        // The unique index maps key n to its element, so key 2 yields the item named two.
        assertEquals("two", ((Item) index.get(2)).s());
        assertNull(index.get(3));
        assertFalse(index.containsKey(3));
        try {
            // A second item with n = 2 breaks the unique index: add throws DuplicateKeyException
            // and the set keeps its size of 2.
            items.add(new Item(2, "again"));
            fail();
        } catch (DuplicateKeyException expected) {
        }
        assertEquals(2, items.size());
        tx.commit();
    }

    @Test
    public void aQueryOverAnIndexedTreeSetAgreesWithAScan() {
        Transaction tx = Transaction.begin(7);
        OSTreeSet<Item> items = indexedItems();
        for (int i = 0; i < 50; i++)
            items.add(new Item(i, "item " + i));
        tx.commit();
        tx = Transaction.begin(7);
        items = (OSTreeSet<Item>) db.getRoot("items");
        // Of n = 0 to 49, n >= 40 gives 10 items, and excluding item 45 leaves 9.
        Query query = new Query(Item.class, "n >= 40 && s != \"item 45\"");
        Set<?> indexed = query.select(items);
        assertEquals(9, indexed.size());
        // An ArrayList copy has no index, so selecting over it gives a plain scan to compare the
        // indexed answer with.
        assertEquals(new HashSet<Object>(query.select(new ArrayList<Item>(items))), new HashSet<Object>(indexed));
        // taken out of the index only, an element is found by a scan but not through the index
        items.removeFromIndex(Item.class, "n", indexed.iterator().next());
        assertEquals(8, query.select(items).size());
        tx.commit();
    }

    @Test
    public void theUtilTypeSummaryInstalls() {
        Transaction tx = Transaction.begin(7);
        // The test passes if installing the summary inside a transaction throws nothing.
        db.installTypes(new ObjectStorePersistentTypeSummary());
        tx.commit();
    }
}
