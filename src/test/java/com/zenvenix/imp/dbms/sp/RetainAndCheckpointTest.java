/*
 * Checks how Java copies of persistent objects behave across transaction boundaries on sp engine
 * sessions. Each test builds a new database with itemDatabase, which also opens the session kept
 * in the session field. The @After method aborts any transaction left open and ends that session.
 * setInAnotherSession commits a change from a separate thread with its own session, so the test's
 * retained objects must notice a change they did not make. The tests cover objects kept by commit
 * or abort in each retain mode, eviction followed by abort, checkpoints, and destroying a stored
 * String.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import com.zenvenix.util.OSHashtable;
import org.junit.After;
import org.junit.Test;

/**
 * Objects kept across transactions or evicted, checkpoints and destroyed Strings on the server
 * back end (the stand-in of the server): what Java keeps is reused only while the server's copy
 * is unchanged.
 */
public class RetainAndCheckpointTest {

    /**
     * Suffix for database paths, so each itemDatabase call makes a new database, including each
     * pass of the loop in one test. It is static because JUnit makes a new instance for every test
     * method.
     */
    private static int count;
    private Session session;

    @After
    public void terminate() {
        // close does nothing for a null or already ended session, which happens when a test
        // terminates its own session.
        ServerBackEndTest.close(session);
    }

    /** A new database with the root "item", an Item with n = 1. */
    private Database itemDatabase() {
        // The session is stored in the field so the @After method can end it. A second call
        // overwrites the field, so the earlier session must be ended first, as the retain-mode
        // loop does at the end of each pass.
        session = ServerBackEndTest.open();
        Database db = Database.create("/sp/retain" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        db.createRoot("item", new Item(1, "one"));
        tx.commit();
        return db;
    }

    /** Sets n of the Item at a root of a database, in a session of another thread. */
    private static void setInAnotherSession(final String path, final String root, final int n)
            throws Exception {
        // A one-element array lets the anonymous thread hand back its failure. The join below
        // makes its write visible before the check.
        final Exception[] failed = {null};
        Thread thread = new Thread() {
            public void run() {
                // open joins the new session in this thread, so the test's own session stays
                // joined to the test thread and keeps its open state.
                Session other = ServerBackEndTest.open();
                try {
                    Database db = Database.open(path, Database.openUpdate);
                    Transaction tx = Transaction.begin(7);
                    ((Item) db.getRoot(root)).setN(n);
                    tx.commit();
                } catch (Exception e) {
                    failed[0] = e;
                } finally {
                    // Runs even when the update throws, so the other session is aborted and ended
                    // in every case.
                    ServerBackEndTest.close(other);
                }
            }
        };
        thread.start();
        // Blocks until the other commit is done or has failed, so the change is on the server
        // before the test's next transaction starts.
        thread.join();
        if (failed[0] != null) throw failed[0];
    }

    @Test
    public void objectsKeptWithEachRetainModeAreReadAgainOnceChanged() throws Exception {
        // Each pass repeats the whole scenario in a new database and session, passing one retain
        // mode to each commit and abort.
        for (int mode : new int[] {ObjectStore.RETAIN_HOLLOW, ObjectStore.RETAIN_READONLY,
                                   ObjectStore.RETAIN_UPDATE}) {
            Database db = itemDatabase();
            Transaction tx = Transaction.begin(7);
            db.createRoot("other", new Item(10, "ten"));
            tx.commit();
            tx = Transaction.begin(7);
            // Reading both roots gives this session Java copies of both, which commit(mode) then
            // keeps.
            Item item = (Item) db.getRoot("item"), other = (Item) db.getRoot("other");
            // 1 from item plus 10 from other.
            assertEquals(11, item.n() + other.n());
            tx.commit(mode);
            // an object beside item changes: what Java kept of both is read again
            setInAnotherSession(db.getPath(), "other", 20);
            tx = Transaction.begin(7);
            assertEquals("one", item.s());
            // 20 appears only if the kept copy of other was read again from the server instead of
            // being reused.
            assertEquals(20, other.n());
            // Marks item dirty, so this commit writes n = 2.
            item.setN(2);
            tx.commit(mode);
            tx = Transaction.begin(6);
            assertEquals(2, item.n());
            // getRoot returns the very Java object kept by the previous commit.
            assertSame(item, db.getRoot("item"));
            // Nothing changed in this transaction, so the next one still sees the committed 2.
            tx.abort(mode);
            tx = Transaction.begin(6);
            assertEquals(2, item.n());
            tx.commit();
            // Ends this pass's session so the next pass's itemDatabase can open a new one.
            session.terminate();
        }
    }

    @Test
    public void anEvictedObjectIsReadAgainAndAnAbortUndoesWhatTheEvictionWrote() {
        Database db = itemDatabase();
        Transaction tx = Transaction.begin(7);
        // The hashtable holds item as a value, so the item is also reached through table.get.
        OSHashtable<String, Item> table = new OSHashtable<String, Item>();
        table.put("item", (Item) db.getRoot("item"));
        db.createRoot("table", table);
        tx.commit();
        tx = Transaction.begin(7);
        table = (OSHashtable<String, Item>) db.getRoot("table");
        Item item = table.get("item", true);
        // Two lookups in one transaction return the same Java object.
        assertSame(item, table.get("item", true));
        // The value stays 5 through every eviction in this transaction, yet the abort below
        // discards it, so the next transaction reads the committed 1.
        item.setN(5);
        // Evicts with the default mode, then item alone with RETAIN_READONLY, then every object
        // with RETAIN_HOLLOW.
        ObjectStore.evict(item);
        assertEquals(5, item.n());
        ObjectStore.evict(item, ObjectStore.RETAIN_READONLY);
        ObjectStore.evictAll(ObjectStore.RETAIN_HOLLOW);
        assertEquals(5, item.n());
        tx.abort(ObjectStore.RETAIN_HOLLOW);
        tx = Transaction.begin(6);
        assertEquals(1, item.n());
        tx.commit();
    }

    @Test
    public void anAbortAfterACheckpointKeepsWhatTheCheckpointCommitted() {
        Database db = itemDatabase();
        Transaction tx = Transaction.begin(7);
        Item item = (Item) db.getRoot("item");
        item.setN(2);
        // Commits n = 2 and keeps the transaction open.
        tx.checkpoint(ObjectStore.RETAIN_HOLLOW);
        try {
            // 42 is an argument checkpoint refuses with IllegalArgumentException. fail() runs only
            // if the call returns.
            tx.checkpoint(42);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(2, item.n());
        item.setN(3);
        tx.checkpoint();
        // Unlike commit, a checkpoint leaves a transaction in progress.
        assertTrue(Transaction.inTransaction());
        ((Item) db.getRoot("item")).setN(4);
        // Only the change made after the last checkpoint is undone: 4 is lost and 3 stays.
        tx.abort();
        tx = Transaction.begin(6);
        assertEquals(3, ((Item) db.getRoot("item")).n());
        tx.commit();
    }

    @Test
    public void aDestroyedPersistentStringIsGoneOnceCommitted() {
        Database db = itemDatabase();
        Transaction tx = Transaction.begin(7);
        db.createRoot("s", "a persistent string");
        tx.commit();
        tx = Transaction.begin(7);
        // An aborted destroy leaves the stored string in place, as the next transaction shows.
        ObjectStore.destroy(db.getRoot("s"));
        tx.abort();
        tx = Transaction.begin(7);
        String s = (String) db.getRoot("s");
        assertEquals("a persistent string", s);
        ObjectStore.destroy(s);
        // Destroying a String that was never stored is accepted without error.
        ObjectStore.destroy("a transient string");
        tx.commit();
        tx = Transaction.begin(6);
        // After the commit the root still exists, since no DatabaseRootNotFoundException is
        // thrown, but its object is gone.
        assertNull(db.getRoot("s"));
        tx.commit();
    }
}
