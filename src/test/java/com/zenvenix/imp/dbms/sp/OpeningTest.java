/*
 * Tests how databases come to be open in a session: reopening a closed handle, opening on demand
 * when a reference crosses into a closed database under the ObjectStore auto-open mode, listing
 * affiliations with and without indirect ones, and remapping an object fetched in one session into
 * another. Each test opens a session that terminate closes afterwards; the last test also handles
 * a second session itself.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.Transaction;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import com.zenvenix.util.OSHashMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/** Opening databases by handle or on demand, affiliations, and objects of another session. */
public class OpeningTest {

    private static int count;
    private Session session;

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    /**
     * Counts up so each database gets a new path.
     */
    private static Database create() {
        return Database.create("/sp/opening-" + count++, Database.allRead | Database.allWrite);
    }

    private static void withItem(Database db, int n) {
        Transaction tx = Transaction.begin(7);
        db.createRoot("item", new Item(n, "item"));
        tx.commit();
    }

    @Test
    public void aClosedDatabaseIsReopenedByHandleOrInTheAutoOpenMode() {
        session = ServerBackEndTest.open();
        Database db = create(), other = create();
        withItem(other, 1);
        Transaction tx = Transaction.begin(7);
        OSHashMap<String, Item> map = new OSHashMap<String, Item>();
        // db reaches other's Item only through this map, which lets the test follow a reference
        // across databases.
        map.put("theirs", (Item) other.getRoot("item"));
        db.createRoot("map", map);
        tx.commit();
        other.close();
        // open on a closed handle returns that same handle.
        assertSame(other, other.open(Database.openReadOnly));
        assertEquals(Database.openReadOnly, other.getOpenMode());
        other.close();

        assertEquals(ObjectStore.OPEN_UPDATE, ObjectStore.getAutoOpenMode());
        ObjectStore.setAutoOpenMode(ObjectStore.OPEN_READONLY);
        assertEquals(ObjectStore.OPEN_READONLY, ObjectStore.getAutoOpenMode());
        // other is closed here, so reading through the map opens it in the read-only auto-open
        // mode just set.
        tx = Transaction.begin(6);
        assertEquals(1, theirs(db).n());
        assertEquals(Database.openReadOnly, other.getOpenMode());
        tx.commit();
        other.close();

        // With the mode set to 99 the same reference fails and other stays closed, while 5 is
        // refused as soon as it is set.
        ObjectStore.setAutoOpenMode(99);
        tx = Transaction.begin(6);
        try {
            theirs(db).n();
            fail();
        } catch (DatabaseNotOpenException expected) {
        }
        assertFalse(other.isOpen());
        tx.commit();
        try {
            ObjectStore.setAutoOpenMode(5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static Item theirs(Database db) {
        return (Item) ((OSHashMap<?, ?>) db.getRoot("map")).get("theirs");
    }

    private static Set<Database> affiliates(Database db) {
        Set<Database> found = new HashSet<Database>();
        for (Iterator<?> i = db.getAffiliatedDatabases(); i.hasNext();)
            found.add((Database) i.next());
        return found;
    }

    @Test
    public void affiliationsAreKeptWithIndirectOnesOnRequestAndAnAbortUndoesThem() {
        session = ServerBackEndTest.open();
        Database a = create(), b = create(), c = create(), d = create();
        // a lists b and b lists c directly; d affiliates with b asking for indirect ones too, so
        // it lists c as well.
        a.affiliate(b, false);
        b.affiliate(c, false);
        d.affiliate(b, true);
        Transaction tx = Transaction.begin(7);
        // Made inside a transaction and visible at once, then undone by the abort.
        c.affiliate(a, false);
        assertEquals(1, affiliates(c).size());
        tx.abort();

        tx = Transaction.begin(6);
        assertEquals(new HashSet<Database>(Arrays.asList(b)), affiliates(a));
        assertEquals(new HashSet<Database>(Arrays.asList(b, c)), affiliates(d));
        assertTrue(affiliates(c).isEmpty());
        // An iterator made in one transaction throws when it is used in the next.
        Iterator<?> stale = a.getAffiliatedDatabases();
        tx.commit();
        tx = Transaction.begin(6);
        try {
            stale.hasNext();
            fail();
        } catch (StaleIteratorException expected) {
        }
        tx.commit();
    }

    @Test
    public void anObjectOfAnotherSessionIsRemappedOnceItsDatabaseIsOpen() {
        Session first = ServerBackEndTest.open();
        Database db = create();
        withItem(db, 5);
        // The first session reads the root and is left with its transaction still open; join in
        // the finally block returns to it so it can be closed.
        Transaction.begin(6);
        Item theirs = (Item) db.getRoot("item");
        Session.leave();

        session = ServerBackEndTest.open();
        try {
            Transaction tx = Transaction.begin(6);
            try {
                // Remapping fails until the database is open in this session too.
                session.remapObject(theirs);
                fail();
            } catch (DatabaseNotOpenException expected) {
            }
            tx.commit();
            Database.open(db.getPath(), Database.openReadOnly);
            tx = Transaction.begin(6);
            // Remapping gives a new object of this session with the same contents.
            Item mine = (Item) session.remapObject(theirs);
            assertNotSame(theirs, mine);
            assertEquals(5, mine.n());
            tx.commit();
        } finally {
            ServerBackEndTest.close(session);
            first.join();
            ServerBackEndTest.close(first);
        }
    }
}
