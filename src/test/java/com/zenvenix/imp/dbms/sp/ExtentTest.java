/*
 * Fills two clusters of one segment with Items and their strings, adds a destroyed Item and an
 * array with no Java class, then lists them through segment and cluster getObjects, a
 * DynamicExtent and a Query. The tally helper counts what an iterator yields, and it fails the
 * test on a repeated Item or on any object that is neither an Item nor a String. A second test
 * checks that an iterator drained in one transaction yields its objects again in the next.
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
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import com.zenvenix.jcpp.intPU;
import com.zenvenix.util.DynamicExtent;
import com.zenvenix.util.query.Query;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/** The objects of a segment or cluster, listed by the stand-in in batches. */
public class ExtentTest {

    /**
     * Static so it keeps counting across the fresh instance JUnit makes for each test, giving
     * every test its own database path.
     */
    private static int count;
    private Session session;

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    /** The n of each Item an iterator yields, each once; the number of Strings beside them. */
    private static int[] tally(Iterator<?> objects, Set<Integer> ns) {
        int items = 0, strings = 0;
        while (objects.hasNext()) {
            Object o = objects.next();
            if (o instanceof Item) {
                // Set.add returns false for an n already seen, so an Item listed twice fails here.
                assertTrue(ns.add(((Item) o).n()));
                items++;
            } else if (o instanceof String) {
                strings++;
            } else {
                fail(String.valueOf(o));
            }
        }
        return new int[] {items, strings};
    }

    @Test
    public void theObjectsOfASegmentAndOfAClusterAreListedInBatches() {
        session = ServerBackEndTest.open();
        Database db = Database.create("/sp/extent-" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        Segment segment = db.createSegment();
        Cluster first = segment.getDefaultCluster(), second = segment.createCluster();
        // Items 0 to 599 go to the first cluster and 600 to 699 to the second, each with its own
        // string.
        for (int i = 0; i < 700; i++)
            ObjectStore.migrate(new Item(i, "item-" + i), i < 600 ? first : second, false);
        Item dead = new Item(-1, null);
        ObjectStore.migrate(dead, second, false);
        ObjectStore.destroy(dead);
        // tally fails on anything but an Item or a String, so this array must be absent from every
        // listing below.
        intPU.makeArray(second, 3);   // a C++ array, which has no Java class
        tx.commit();

        tx = Transaction.begin(7);
        Item known = (Item) segment.getObjects(Item.class).next();
        assertEquals(0, known.n());
        Set<Integer> ns = new HashSet<Integer>();
        int[] all = tally(segment.getObjects(), ns);
        assertEquals(700, all[0]);
        // 700 Items and 700 strings: neither the destroyed Item nor the array is listed.
        assertEquals(700, all[1]);
        ns.clear();
        assertEquals(700, tally(segment.getObjects(Item.class), ns)[0]);
        ns.clear();
        assertEquals(100, tally(second.getObjects(), ns)[1]);
        ns.clear();
        assertEquals(100, tally(second.getObjects(Item.class), ns)[0]);
        assertTrue(ns.contains(699) && !ns.contains(599));
        assertEquals(600, new DynamicExtent(first, Item.class).size());
        // Only 698 and 699 pass the filter; the destroyed Item, whose n is -1, does not.
        Iterator<?> q = new Query(Item.class, "n >= 698").select(new DynamicExtent(segment, Item.class))
            .iterator();
        Set<Object> found = new HashSet<Object>();
        while (q.hasNext())
            found.add(((Item) q.next()).n());
        assertEquals(2, found.size());
        assertTrue(found.contains(698) && found.contains(699));
        // Listing again in the same transaction hands back the very object fetched at the start.
        assertSame(known, segment.getObjects().next());

        second.destroy();
        try {
            second.getObjects();
            fail();
        } catch (ClusterNotFoundException expected) {
        }
        tx.commit();
    }

    @Test
    public void anObjectListingStartsAgainInALaterTransaction() {
        session = ServerBackEndTest.open();
        Database db = Database.create("/sp/extent-" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        Cluster cluster = db.getDefaultSegment().createCluster();
        ObjectStore.migrate(new Item(1, "one"), cluster, false);
        ObjectStore.migrate(new Item(2, "two"), cluster, false);
        tx.commit();

        tx = Transaction.begin(6);
        // The iterator is made in this transaction and drained before its commit.
        Iterator<?> objects = cluster.getObjects(Item.class);
        Set<Object> numbers = new HashSet<Object>();
        while (objects.hasNext())
            numbers.add(((Item) objects.next()).n());
        tx.commit();
        assertEquals(new HashSet<Object>(Arrays.asList(1, 2)), numbers);

        tx = Transaction.begin(6);
        // In the next transaction the same iterator starts over, and remove returning true shows
        // that each of 1 and 2 comes back once.
        assertTrue(objects.hasNext());
        assertTrue(numbers.remove(((Item) objects.next()).n()));
        assertTrue(numbers.remove(((Item) objects.next()).n()));
        assertFalse(objects.hasNext());
        tx.commit();
    }
}
