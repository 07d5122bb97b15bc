/*
 * Runs CollPeer sets, a DictPeer_int dictionary and queries against a database opened through
 * ServerBackEndTest. Each test calls begin, which opens a session, creates a database under a
 * fresh path, starts a transaction and builds four Items with n from 1 to 4 and s from "item-1" to
 * "item-4". The @After method closes the session after each test, including the two that leave
 * their transaction open.
 */
package com.zenvenix.coll.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.coll.BoundQueryException;
import com.zenvenix.coll.Collection;
import com.zenvenix.coll.CollectionOptions;
import com.zenvenix.coll.Cursor;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import org.junit.After;
import org.junit.Test;

/** Collections, queries and dictionaries kept by the server, run on the stand-in of its client. */
public class CollPeerTest {

    /**
     * Static so that each test, running on its own instance, still gets a database path not used
     * before in this JVM.
     */
    private static int count;
    private Session session;
    private Database db;
    private Cluster cluster;
    /**
     * Refilled by every begin, so identity checks compare against objects made in the current
     * test.
     */
    private final Item[] items = new Item[4];

    /** Opens a session and a new database and begins an update transaction. */
    private Transaction begin() {
        session = ServerBackEndTest.open();
        db = Database.create("/sp/coll" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        // Collections in these tests live in the default cluster of the new database's default
        // segment.
        cluster = db.getDefaultSegment().getDefaultCluster();
        for (int i = 0; i < items.length; i++)
            items[i] = new Item(i + 1, "item-" + (i + 1));
        return tx;
    }

    private CollPeer set(Item... elements) {
        // Both CollectionOptions arguments are 0. IS_SET then keeps repeats out, as the doubled
        // items[0] in the first test shows.
        CollPeer set = new CollPeer(cluster, new CollectionOptions(0, 0), CollPeer.IS_SET);
        for (Item e : elements)
            set.insert(e);
        return set;
    }

    private static void assertHolds(Collection c, Item... expected) {
        assertEquals(expected.length, c.cardinality());
        for (Item e : expected)
            assertTrue(c.contains(e));
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    @Test
    public void aSetStoredAsARootIsReadBack() {
        Transaction tx = begin();
        // items[0] is given twice and the set keeps one, so after items[1] is removed the
        // cardinality is 2.
        CollPeer set = set(items[0], items[1], items[2], items[0]);
        assertTrue(set.remove(items[1]));
        assertFalse(set.remove(items[1]));
        assertTrue(set.contains(items[2]));
        assertFalse(set.contains(items[1]));
        assertEquals(2, set.cardinality());
        Cursor c = set.newCursor(0);
        assertSame(items[0], c.first());
        assertSame(items[2], c.next());
        // The cursor returns elements in insertion order and gives null past the end rather than
        // throwing.
        assertNull(c.next());
        assertFalse(c.more());
        try {
            set.insert(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        db.createRoot("set", set);
        // The next transaction reads the root back; the assertSame on its first element shows it
        // is the very items[0] object.
        tx.commit(ObjectStore.RETAIN_HOLLOW);
        tx = Transaction.begin(6);
        Collection read = (Collection) db.getRoot("set");
        assertEquals(2, read.cardinality());
        assertTrue(read.contains(items[2]));
        assertSame(items[0], read.newCursor(0).first());
        tx.commit();
    }

    @Test
    public void aDictionaryPicksValuesByKey() {
        begin();
        DictPeer_int dict = new DictPeer_int(cluster, new CollectionOptions(0, 0));
        dict.insert(1, items[0]);
        dict.insert(2, items[1]);
        // Key 2 now holds two values. pick returns the one inserted first, and contains checks the
        // key and value as a pair.
        dict.insert(2, items[2]);
        assertSame(items[1], dict.pick(2));
        assertNull(dict.pick(3));
        assertTrue(dict.contains(2, items[2]));
        assertFalse(dict.contains(1, items[2]));
        // Once items[1] is removed under key 2, pick on 2 yields items[2]. Removing key 1's only
        // value then leaves one entry, so the cardinality is 1.
        dict.remove(2, items[1]);
        assertSame(items[2], dict.pick(2));
        dict.remove(1, items[0]);
        assertNull(dict.pick(1));
        assertEquals(1, dict.cardinality());
    }

    @Test
    public void queriesAndBoundQueriesSelectTheMatchingElements() {
        begin();
        CollPeer set = set(items);
        String item = Item.class.getName();
        // With n from 1 to 4, n > 1 keeps items 2, 3 and 4, and the negated match on "item-3"
        // drops item 3, leaving items[1] and items[3].
        assertHolds(set.query(item, "n > 1 && !(s == \"item-3\")"), items[1], items[3]);
        // && binds tighter than ||. The clause n == 2 && s == "item-3" is false for every item, so
        // only n == 1 matches.
        assertHolds(set.query(item, "n == 1 || n == 2 && s == \"item-3\""), items[0]);
        BoundQueryPeer q = new BoundQueryPeer(new QueryPeer(item, "n >= lim || s < \"item-2\"", db, 0));
        // With lim bound to 4, n >= 4 picks item 4 and s < "item-2" picks item-1 by string order.
        q.bind("lim", 4);
        assertHolds(set.query(q), items[0], items[3]);
        try {
            // A query whose variable lim was never bound is refused with BoundQueryException.
            set.query(new BoundQueryPeer(new QueryPeer(item, "n < lim", db, 0)));
            fail();
        } catch (BoundQueryException expected) {
        }
    }
}
