/*
 * Tests lock requests, write locking, schema evolution and Upgrade.upgradeDatabaseR70 on databases
 * that created makes, each holding a committed root named item. Lazy write locking is set on
 * ObjectStore for the whole process, so the test that turns it off turns it back on in finally.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ObjectStore;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.Upgrade;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import org.junit.After;
import org.junit.Test;

/** Locks, schema evolution and the 7.0 upgrade on the server back end, run on the stand-in. */
public class LocksAndSchemaTest {

    /**
     * Static, so each test gets a fresh database path.
     */
    private static int count;
    private Session session;

    /** A new database holding the root "item", committed. */
    private Database created(String name) {
        session = ServerBackEndTest.open();
        Database db = Database.create("/sp/" + name + count++,
                                      Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        db.createRoot("item", new Item(1, "one"));
        tx.commit();
        return db;
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    @Test
    public void locksTimeoutAndPriority() {
        Database db = created("locks");
        Transaction tx = Transaction.begin(7);
        Item item = (Item) db.getRoot("item");
        // Every lock request comes from the only session, so all of them succeed and
        // hasLockContention stays false.
        ObjectStore.acquireLock(item, 7, 1000);
        db.acquireLock(6, -1);
        db.getDefaultSegment().acquireLock(7, 0);
        Cluster.of(item).acquireLock(7, 10);
        assertFalse(com.zenvenix.imp.Transaction.hasLockContention());
        tx.commit();
        // Timeout and priority are set outside any transaction and read back unchanged.
        ObjectStore.setLockTimeout(250);
        assertEquals(250, ObjectStore.getLockTimeout());
        com.zenvenix.imp.Transaction.setPriority(300);
        assertEquals(300, com.zenvenix.imp.Transaction.getPriority());

        // Once the database is closed, a lock request on it fails even inside a transaction.
        db.close();
        tx = Transaction.begin(7);
        try {
            db.acquireLock(6, 0);
            fail();
        } catch (DatabaseNotOpenException expected) {
        }
    }

    @Test
    public void writeLocksWhenNotLazy() {
        Database db = created("writelock");
        String path = db.getPath();
        // The finally block turns this back on, so later tests run with lazy write locking again.
        ObjectStore.setLazyWriteLocking(false);
        try {
            Transaction tx = Transaction.begin(7);
            ((Item) db.getRoot("item")).setN(2);
            tx.commit();
            db.close();

            // Reopened read-only, the committed change is visible and a further change is refused.
            db = Database.open(path, Database.openReadOnly);
            tx = Transaction.begin(7);
            Item item = (Item) db.getRoot("item");
            assertEquals(2, item.n());
            try {
                item.setN(3);
                fail();
            } catch (UpdateReadOnlyException expected) {
            }
        } finally {
            ObjectStore.setLazyWriteLocking(true);
        }
    }

    @Test
    public void evolvedAndUpgradedDatabasesStayReadable() {
        Database db = created("evolve");
        String path = db.getPath();
        db.close();
        PersistentTypeSummary summary =
            new PersistentTypeSummary(new String[] {Item.class.getName()}, null);
        // Evolution and upgrade run on the closed database; reading item back checks that neither
        // lost it.
        Database.evolveSchema(new String[] {path}, path + ".work", summary);
        Upgrade.upgradeDatabaseR70(null, false, new String[] {path});
        db = Database.open(path, Database.openReadOnly);
        Transaction tx = Transaction.begin(6);
        assertEquals("one", ((Item) db.getRoot("item")).s());
        tx.commit();

        try {
            // A list holding one missing path fails as a whole, for evolution and for the upgrade
            // alike.
            Database.evolveSchema(new String[] {path, path + ".none"}, path + ".work", summary);
            fail();
        } catch (DatabaseNotFoundException expected) {
        }
        try {
            Upgrade.upgradeDatabaseR70(path + ".work", false, new String[] {path + ".none"});
            fail();
        } catch (DatabaseNotFoundException expected) {
        }
        // Neither failing call leaves a transaction behind.
        assertFalse(Transaction.inTransaction());
    }
}
