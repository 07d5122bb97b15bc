/*
 * Tests the places of a database: named roots, segments and the clusters inside them, and the
 * database itself. Each test calls create to start a session and a fresh database. Changes are
 * made in a transaction and then either aborted, to check they are undone, or committed, to check
 * they last. Destroyed or unknown roots, segments and clusters are looked up to check the
 * exceptions they raise.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Cluster;
import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.Database;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseRootEnumeration;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/** Roots, segments and clusters of a database on the server back end, kept by the stand-in. */
public class PlacesTest {

    /**
     * Static, so paths stay unique across tests.
     */
    private static int count;
    private Session session;
    private Database db;

    /**
     * Sets both fields, so terminate can close the session.
     */
    private Database create() {
        session = ServerBackEndTest.open();
        db = Database.create("/sp/places-" + count++, Database.allRead | Database.allWrite);
        return db;
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    private static Set<Object> names(DatabaseRootEnumeration e) {
        Set<Object> names = new HashSet<Object>();
        while (e.hasMoreElements())
            names.add(e.nextElement());
        return names;
    }

    @Test
    public void rootsAreListedResetAndDestroyedAndAnAbortUndoesBoth() {
        create();
        Transaction tx = Transaction.begin(7);
        db.createRoot("a", new Item(1, "one"));
        db.createRoot("b", new Item(2, "two"));
        tx.commit();

        tx = Transaction.begin(7);
        // With a reset and b destroyed in one transaction, only a is listed until the abort brings
        // back b and a's first Item.
        db.setRoot("a", new Item(3, "three"));
        db.destroyRoot("b");
        assertEquals(new HashSet<Object>(Arrays.asList("a")), names(db.getRoots()));
        tx.abort();

        tx = Transaction.begin(7);
        assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), names(db.getRoots()));
        assertEquals(1, ((Item) db.getRoot("a")).n());
        // Setting a root to null keeps its name, so getRoot gives null below instead of throwing.
        db.setRoot("a", null);
        db.destroyRoot("b");
        tx.commit();

        tx = Transaction.begin(7);
        assertEquals(null, db.getRoot("a"));
        // Destroying b a second time and destroying a root never made fail alike.
        for (String name : new String[] {"b", "none"}) {
            try {
                db.destroyRoot(name);
                fail();
            } catch (DatabaseRootNotFoundException expected) {
            }
        }
        // setRoot does not recreate a destroyed root.
        try {
            db.setRoot("b", new Item(4, "four"));
            fail();
        } catch (DatabaseRootNotFoundException expected) {
        }
        tx.commit();
    }

    @Test
    public void segmentsAndClustersAreListedSizedAndMadeDefault() {
        create();
        Transaction tx = Transaction.begin(7);
        Segment first = db.getDefaultSegment();
        Segment segment = db.createSegment();
        Cluster cluster = segment.createCluster();
        // Nothing is stored yet, so the database reports 0 bytes.
        assertEquals(0, db.getSizeInBytes());
        ObjectStore.migrate(new Item(1, "one"), cluster, false);
        tx.commit();

        tx = Transaction.begin(7);
        DatabaseSegmentEnumeration segments = db.getSegments();
        // Segments come back in creation order with the default segment first; clusters likewise
        // start with the segment's default.
        assertSame(first, segments.nextElement());
        assertSame(segment, segments.nextElement());
        assertFalse(segments.hasMoreElements());
        Iterator<?> clusters = segment.getClusters();
        assertSame(segment.getDefaultCluster(), clusters.next());
        assertSame(cluster, clusters.next());
        assertFalse(clusters.hasNext());
        assertSame(cluster, segment.getCluster(cluster.getClusterId()));
        assertTrue(segment.clusterExists(cluster.getClusterId()));
        // clusterExists answers false for an id with no cluster instead of throwing.
        assertFalse(segment.clusterExists(cluster.getClusterId() + 1));
        assertFalse(segment.isInternal());
        long size = cluster.getSizeInBytes();
        assertTrue(size > 0);
        // The single Item and its string fill only this cluster, so the segment and database sizes
        // equal it and the default segment stays at 0.
        assertEquals(size, segment.getSizeInBytes());
        assertEquals(size, db.getSizeInBytes());
        assertEquals(0, first.getSizeInBytes());

        db.setDefaultSegment(segment);
        segment.setDefaultCluster(cluster);
        assertSame(cluster, db.getDefaultSegment().getDefaultCluster());
        // The abort undoes both default changes, as the next transaction checks.
        tx.abort();
        tx = Transaction.begin(7);
        assertSame(first, db.getDefaultSegment());
        assertTrue(segment.getDefaultCluster() != cluster);
        try {
            db.getSegment(99);
            fail();
        } catch (SegmentNotFoundException expected) {
        }
        try {
            segment.getCluster(99);
            fail();
        } catch (ClusterNotFoundException expected) {
        }
        tx.commit();
    }

    @Test
    public void segmentsAndClustersAreDestroyedAndAnAbortBringsThemBack() {
        create();
        Transaction tx = Transaction.begin(7);
        Segment segment = db.createSegment();
        Cluster cluster = segment.createCluster();
        Item item = new Item(1, "one");
        ObjectStore.migrate(item, cluster, false);
        tx.commit();

        tx = Transaction.begin(7);
        try {
            // The default segment cannot be destroyed.
            db.getDefaultSegment().destroy();
            fail();
        } catch (SegmentException expected) {
        }
        cluster.destroy();
        assertTrue(cluster.isDestroyed());
        // With its cluster destroyed, the segment's size drops to 0.
        assertEquals(0, segment.getSizeInBytes());
        segment.destroy();
        assertTrue(segment.isDestroyed());
        // The abort revives the segment, the cluster and the Item inside it.
        tx.abort();

        tx = Transaction.begin(7);
        assertFalse(segment.isDestroyed());
        assertFalse(cluster.isDestroyed());
        assertEquals(1, ((Item) cluster.getObjects().next()).n());
        cluster.destroy();
        segment.destroy();
        tx.commit();

        tx = Transaction.begin(6);
        assertTrue(segment.isDestroyed());
        try {
            db.getSegment(segment.getSegmentId());
            fail();
        } catch (SegmentNotFoundException expected) {
        }
        // Only the default segment remains after the commit.
        assertEquals(1, countOf(db.getSegments()));
        tx.commit();
    }

    private static int countOf(DatabaseSegmentEnumeration e) {
        int n = 0;
        // nextElement runs as the loop update, so each element is counted without being used.
        for (; e.hasMoreElements(); e.nextElement())
            n++;
        return n;
    }

    @Test
    public void aDestroyedDatabaseLeavesItsPathFree() {
        create();
        String path = db.getPath();
        Transaction tx = Transaction.begin(7);
        db.createRoot("item", new Item(1, "one"));
        try {
            // A database cannot be destroyed while a transaction is in progress.
            db.destroy();
            fail();
        } catch (TransactionInProgressException expected) {
        }
        tx.commit();

        // Destroyed outside a transaction, the database can no longer be opened, and a new one
        // created at its path starts without roots.
        db.destroy();
        try {
            Database.open(path, Database.openUpdate);
            fail();
        } catch (DatabaseNotFoundException expected) {
        }
        Database again = Database.create(path, Database.allRead | Database.allWrite);
        tx = Transaction.begin(7);
        assertFalse(again.getRoots().hasMoreElements());
        tx.commit();
    }
}
