/*
 * Tests basic database work on the sp engine: roots written and read back in a new session, an
 * aborted change, segments and clusters, a missing root and external references. The nested Item
 * is the persistent type the other tests in this package share. It fetches before each read, marks
 * itself dirty before each write, and moves its two fields to and from a GenericObject by field
 * number. open and close are the session helpers those tests also call: open creates an sp session
 * and joins it to the calling thread, and close aborts an open transaction before terminating.
 * Each test keeps its session in a field so the @After method ends it even after a failed
 * assertion.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ExternalReference;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Segment;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSHashMap;
import java.util.Properties;
import org.junit.After;
import org.junit.Test;

/** Databases on the server back end, run on the stand-in of the server's native client. */
public class ServerBackEndTest {

    /** A persistent class with an int and a String field. */
    public static class Item extends Persistent {
        /**
         * Reading these fields directly skips Persistent.fetch, so outside the transfer methods
         * the accessors below are used.
         */
        public int n;
        public String s;

        public Item(int n, String s) { this.n = n; this.s = s; }
        /**
         * Leaves both fields at their defaults until initializeContents fills them.
         */
        public Item(ClassInfo ci) { }

        /**
         * Fetching first makes the fields hold the stored values before one is returned.
         */
        public int n() { Persistent.fetch(this); return n; }
        public String s() { Persistent.fetch(this); return s; }
        /**
         * Marking the object dirty before the assignment makes the commit write the new value.
         */
        public void setN(int n) { Persistent.dirty(this); this.n = n; }
        /** The same in every transaction, as the hash sets and tree sets need. */
        public int hashCode() { return n(); }

        public void initializeContents(GenericObject g) {
            // Field 1 is n and field 2 is s. flushContents uses the same numbers; a mismatch would
            // put a value in the wrong field.
            ClassInfo ci = ClassInfo.get(Item.class);
            n = g.getIntField(1, ci);
            s = g.getStringField(2, ci);
        }
        public void flushContents(GenericObject g) {
            ClassInfo ci = ClassInfo.get(Item.class);
            g.setIntField(1, n, ci);
            g.setStringField(2, s, ci);
        }
        /**
         * Resets both fields to the same values the ClassInfo constructor leaves.
         */
        public void clearContents() { n = 0; s = null; }
    }

    /**
     * Path suffix, so each test creates a database that does not yet exist.
     */
    private static int count;
    private Session session;

    public static Session open() {
        Properties p = new Properties();
        p.setProperty("com.zenvenix.product", "ObjectStore");
        // These two properties select the ObjectStore product with the sp storage engine.
        p.setProperty("com.zenvenix.storageEngine", "sp");
        Session session = Session.create(null, p);
        // Joining attaches the session to the calling thread; the Database and Transaction calls
        // that follow act on it.
        session.join();
        return session;
    }

    /** Ends a session that is still active, with the transaction it has left open. */
    public static void close(Session session) {
        // The session is null when a test failed before opening one, and inactive when the test
        // already terminated it.
        if (session != null && session.isActive()) {
            // A test that fails inside a transaction leaves it open, so it is aborted before the
            // session ends.
            if (Transaction.inTransaction()) Transaction.current().abort();
            session.terminate();
        }
    }

    @After
    public void terminate() {
        close(session);
    }

    @Test
    public void rootsAreStoredAndReadBackInANewSession() {
        // Kept in a local because the second half reopens the same database.
        String path = "/sp/roots" + count++;
        session = open();
        Database db = Database.create(path, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        OSHashMap<String, String> map = new OSHashMap<String, String>();
        map.put("a", "apple");
        map.put("b", "banana");
        db.createRoot("item", new Item(42, "answer"));
        db.createRoot("map", map);
        tx.commit();
        tx = Transaction.begin(6);
        assertEquals(42, ((Item) db.getRoot("item")).n());
        assertEquals("banana", ((OSHashMap) db.getRoot("map")).get("b"));
        tx.commit();
        // Closing the database and ending the session makes the second half read from storage, not
        // from Java objects of the first session.
        db.close();
        session.terminate();

        session = open();
        db = Database.open(path, Database.openReadOnly);
        tx = Transaction.begin(6);
        Item item = (Item) db.getRoot("item");
        assertEquals("answer", item.s());
        OSHashMap<?, ?> read = (OSHashMap<?, ?>) db.getRoot("map");
        // The map was written with two entries, "a" and "b".
        assertEquals(2, read.size());
        assertEquals("apple", read.get("a"));
        tx.commit();
    }

    @Test
    public void anAbortedChangeLeavesTheCommittedValue() {
        session = open();
        Database db = Database.create("/sp/abort" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        db.createRoot("item", new Item(1, "one"));
        tx.commit();
        tx = Transaction.begin(7);
        ((Item) db.getRoot("item")).setN(2);
        tx.abort();
        tx = Transaction.begin(6);
        // The committed 1 remains after the change to 2 is aborted.
        assertEquals(1, ((Item) db.getRoot("item")).n());
        tx.commit();
    }

    @Test
    public void segmentsClustersMissingRootsAndExternalReferences() {
        session = open();
        Database db = Database.create("/sp/places" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        Segment segment = db.createSegment();
        Cluster cluster = segment.createCluster();
        Item item = new Item(7, "seven");
        // Places item in the new cluster before it becomes a root. The Cluster.of check after the
        // commit shows it stayed there.
        ObjectStore.migrate(item, cluster, false);
        db.createRoot("item", item);
        tx.commit();
        tx = Transaction.begin(6);
        try {
            // A root that was never created raises DatabaseRootNotFoundException. fail() runs only
            // if it returns.
            db.getRoot("none");
            fail();
        } catch (DatabaseRootNotFoundException expected) {
        }
        // The string form outlives the transaction and is resolved in the next one.
        String ref = new ExternalReference(db.getRoot("item")).toString();
        tx.commit();
        tx = Transaction.begin(6);
        Item read = (Item) ExternalReference.fromString(ref).getObject();
        assertEquals("seven", read.s());
        // Resolving the reference gives the same Java object as getRoot.
        assertSame(read, db.getRoot("item"));
        assertSame(cluster, Cluster.of(read));
        tx.commit();
    }
}
