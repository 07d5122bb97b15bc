/*
 * Drives CollPeer as bag, set, list and array, and DictPeer_int, through a ServerBackEndTest
 * session and a fresh database per test. begin opens the session, creates the database, starts an
 * update transaction and rebuilds four Items. make builds a collection of a given type and
 * behaviour bits and inserts the given elements in order. assertElements checks the full
 * enumeration order. The behaviour bits passed in are not always the ones getBehavior reports, as
 * the cardinality test shows. Tests that commit or abort begin a new transaction before using
 * stored data again.
 */
package com.zenvenix.coll.imp;

import static com.zenvenix.coll.imp.CollPeer.IS_ARRAY;
import static com.zenvenix.coll.imp.CollPeer.IS_BAG;
import static com.zenvenix.coll.imp.CollPeer.IS_LIST;
import static com.zenvenix.coll.imp.CollPeer.IS_SET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.coll.Collection;
import com.zenvenix.coll.CollectionException;
import com.zenvenix.coll.CollectionOptions;
import com.zenvenix.coll.Cursor;
import com.zenvenix.coll.DuplicateEntryException;
import com.zenvenix.coll.InvalidCursorException;
import com.zenvenix.coll.ListCursor;
import com.zenvenix.coll.NotSingletonException;
import com.zenvenix.coll.NullCursorException;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import org.junit.After;
import org.junit.Test;

/**
 * Bags, lists, arrays, whole-collection calls, set algebra, cardinality and behaviour, and the
 * rest of Dictionary_int, run on the stand-in of the server's client.
 */
public class CollectionsTest {

    /** The behaviour bits that the server reads from CollectionOptions. */
    private static final int DUPLICATES = 1, SIGNAL_DUPLICATES = 2, ORDER = 4, CARDINALITY = 8;

    /**
     * Static counter that gives each test's database its own path.
     */
    private static int count;
    private Session session;
    private Database db;
    private Cluster cluster;
    private final Item[] items = new Item[4];

    /** Opens a session and a new database and begins an update transaction. */
    private Transaction begin() {
        session = ServerBackEndTest.open();
        db = Database.create("/sp/colls" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        cluster = db.getDefaultSegment().getDefaultCluster();
        for (int i = 0; i < items.length; i++)
            items[i] = new Item(i + 1, "item-" + (i + 1));
        return tx;
    }

    private CollPeer make(int type, int behavior, Item... elements) {
        // Elements go in one at a time through insert, so a SIGNAL_DUPLICATES set would throw here
        // if given a repeat.
        CollPeer c = new CollPeer(cluster, new CollectionOptions(behavior, 0), type);
        for (Item e : elements)
            c.insert(e);
        return c;
    }

    /** Enumerates a collection, which must hold the expected elements in that order. */
    private static void assertElements(Collection c, Object... expected) {
        // nextElement throws when elements run out, so too few elements fail at once; the final
        // hasMoreElements check catches too many.
        Enumeration e = c.elements();
        for (Object x : expected)
            assertSame(x, e.nextElement());
        assertFalse(e.hasMoreElements());
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    @Test
    public void enumerationsAndCursorsAreDeleted() {
        begin();
        CollPeer set = make(IS_SET, 0, items[0], items[1], items[2]);
        Enumeration e = set.elements();
        assertSame(items[0], e.nextElement());
        assertSame(items[1], e.nextElement());
        assertSame(items[2], e.nextElement());
        assertFalse(e.hasMoreElements());
        try {
            // Past the end the enumeration throws NoSuchElementException, unlike Cursor.next in
            // CollPeerTest, which returns null.
            e.nextElement();
            fail();
        } catch (NoSuchElementException expected) {
        }
        // Enumerating an empty set yields nothing from the start.
        assertFalse(make(IS_SET, 0).elements().hasMoreElements());
        // A cursor can be removed either by its own delete or by ObjectStore.destroy, and both
        // succeed while the set exists.
        set.newCursor(0).delete();
        ObjectStore.destroy(set.newCursor(0));
    }

    @Test
    public void bagsKeepDuplicatesAndSetsKeepOneOrSignalIt() {
        begin();
        // A bag keeps the repeat: three elements, two of them items[0].
        CollPeer bag = make(IS_BAG, 0, items[0], items[1], items[0]);
        assertEquals(3, bag.cardinality());
        assertEquals(2, bag.count(items[0]));
        // remove takes out one occurrence only, so the count drops from 2 to 1.
        assertTrue(bag.remove(items[0]));
        assertEquals(1, bag.count(items[0]));
        // An item never stored counts 0 rather than raising an error.
        assertEquals(0, bag.count(new Item(9, "not stored")));
        // DUPLICATES requested on a set has no effect: the repeat is dropped and the count stays
        // 1.
        CollPeer set = make(IS_SET, DUPLICATES, items[0], items[0]);
        assertEquals(1, set.count(items[0]));
        // With SIGNAL_DUPLICATES a second insert of items[0] throws, and the failed insert leaves
        // the cardinality at 1.
        CollPeer signalling = make(IS_SET, SIGNAL_DUPLICATES, items[0]);
        try {
            signalling.insert(items[0]);
            fail();
        } catch (DuplicateEntryException expected) {
        }
        assertEquals(1, signalling.cardinality());
    }

    @Test
    public void listsAndArraysByPosition() {
        begin();
        CollPeer list = make(IS_LIST, 0, items[1]);
        list.insertFirst(items[0]);
        list.insertLast(items[3]);
        list.insertAfter(items[2], 1);
        list.insertBefore(items[3], 0);
        // Trace, using item indices: the list starts as [1]. insertFirst gives [0,1] and
        // insertLast gives [0,1,3]. insertAfter position 1 gives [0,1,2,3], and insertBefore
        // position 0 gives [3,0,1,2,3]. Positions are therefore zero-based.
        assertElements(list, items[3], items[0], items[1], items[2], items[3]);
        assertSame(items[1], list.retrieve(2));
        assertSame(items[3], list.removeFirst());
        // After removeFirst the list is [0,1,2,3]; replacing position 3 gives [0,1,2,0].
        list.replaceAt(items[0], 3);
        assertSame(items[0], list.retrieveLast());
        assertTrue(list.orderedEqual(make(IS_LIST, 0, items[0], items[1], items[2], items[0])));
        // The same members in a different order are not orderedEqual.
        assertFalse(list.orderedEqual(make(IS_LIST, 0, items[0], items[2], items[1], items[0])));
        assertSame(items[0], list.removeLast());
        // removeLast leaves [0,1,2], and removing position 1 leaves [0,2].
        list.removeAt(1);
        assertElements(list, items[0], items[2]);
        assertSame(items[0], list.retrieveFirst());
        try {
            // Position 2 is one past the end of the two-element list.
            list.retrieve(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // removeLast on an empty list throws NoSuchElementException.
            make(IS_LIST, 0).removeLast();
            fail();
        } catch (NoSuchElementException expected) {
        }
        try {
            // Positional inserts are refused on a set with CollectionException.
            make(IS_SET, 0).insertFirst(items[0]);
            fail();
        } catch (CollectionException expected) {
        }
        // An array of 3 slots, each starting as items[3]. replaceAt position 1 changes only the
        // middle slot.
        CollPeer array = new CollPeer(cluster, new CollectionOptions(0, 3, items[3]), IS_ARRAY);
        array.replaceAt(items[2], 1);
        assertElements(array, items[3], items[2], items[3]);
    }

    @Test
    public void listsByCursor() {
        begin();
        CollPeer list = make(IS_LIST, 0, items[0], items[1]);
        ListCursor c = list.newListCursor(0);
        assertSame(items[0], c.first());
        // Inserting around the cursor's element leaves the cursor on it. The list becomes [2,0,1]
        // and then [2,0,3,1], and retrieve still gives items[0].
        list.insertBefore(items[2], c);
        list.insertAfter(items[3], c);
        assertSame(items[0], list.retrieve(c));
        // Replacing at the cursor makes [2,1,3,1].
        list.replaceAt(items[1], c);
        assertElements(list, items[2], items[1], items[3], items[1]);
        // After removeAt the cursor is on no element, so retrieve throws. next still moves on to
        // the element that followed, items[3].
        list.removeAt(c);
        try {
            list.retrieve(c);
            fail();
        } catch (NullCursorException expected) {
        }
        assertSame(items[3], c.next());
        assertElements(list, items[2], items[3], items[1]);
        try {
            // A cursor belongs to one list, and using it on another raises InvalidCursorException.
            make(IS_LIST, 0, items[0]).removeAt(c);
            fail();
        } catch (InvalidCursorException expected) {
        }
    }

    @Test
    public void wholeCollectionsAndAborts() {
        Transaction tx = begin();
        CollPeer set = make(IS_SET, 0, items[0]);
        // only succeeds with exactly one element and throws NotSingletonException with two. pick
        // just returns one, here the first inserted.
        assertSame(items[0], set.only());
        set.insert(items[1]);
        assertSame(items[0], set.pick());
        try {
            set.only();
            fail();
        } catch (NotSingletonException expected) {
        }
        db.createRoot("set", set);
        // After the commit the same set object is still used in the next transaction, where it is
        // cleared and deleted.
        tx.commit(ObjectStore.RETAIN_HOLLOW);
        tx = Transaction.begin(7);
        set.clear();
        assertTrue(set.empty());
        try {
            set.pick();
            fail();
        } catch (NoSuchElementException expected) {
        }
        set.delete();
        // The abort undoes both clear and delete, so the root read next still enumerates items[0]
        // then items[1].
        tx.abort(ObjectStore.RETAIN_HOLLOW);
        tx = Transaction.begin(7);
        assertElements((Collection) db.getRoot("set"), items[0], items[1]);
        CollPeer list = make(IS_LIST, 0, items[2]);
        Cursor c = list.newCursor(0);
        // Destroying the list leaves its cursor pointing at a removed object, so using the cursor
        // throws ObjectNotFoundException.
        ObjectStore.destroy(list);
        try {
            c.first();
            fail();
        } catch (ObjectNotFoundException expected) {
        }
        tx.commit();
    }

    @Test
    public void setAlgebra() {
        begin();
        CollPeer a = make(IS_SET, 0, items[0], items[1]);
        CollPeer b = make(IS_SET, 0, items[1], items[0]);
        CollPeer c = make(IS_SET, 0, items[0], items[1], items[2]);
        // equals ignores insertion order: {0,1} equals {1,0}.
        assertTrue(a.equals(b));
        assertFalse(a.equals(c));
        assertTrue(a.subset(b));
        assertFalse(a.properSubset(b));
        assertTrue(a.properSubset(c));
        assertFalse(c.subset(a));
        // A bag holding items[0] twice is not a subset of a set holding it once, so occurrence
        // counts are compared.
        assertFalse(make(IS_BAG, 0, items[0], items[0]).subset(a));
        // Union with c gives {0,1,2}, intersection with b gives {0,1}, and the difference with {0}
        // leaves {1}.
        a.unionWith(c);
        assertElements(a, items[0], items[1], items[2]);
        a.intersectionWith(b);
        assertElements(a, items[0], items[1]);
        a.differenceWith(make(IS_SET, 0, items[0]));
        assertElements(a, items[1]);
        // set replaces a's contents with a copy of c's.
        a.set(c);
        assertElements(a, items[0], items[1], items[2]);
        // A new segment gives a cluster outside a's. Its member items[3] has to be exported before
        // a union can take it in.
        Cluster other = db.createSegment().getDefaultCluster();
        CollPeer far = new CollPeer(other, new CollectionOptions(0, 0), IS_SET);
        far.insert(items[3]);
        try {
            a.unionWith(far);
            fail();
        } catch (ObjectNotExportedException expected) {
        }
        ObjectStore.export(items[3]);
        a.unionWith(far);
        assertTrue(a.contains(items[3]));
    }

    @Test
    public void cardinalityAndBehaviour() {
        begin();
        // The second CollectionOptions argument, 10, is the starting estimate. With CARDINALITY
        // the count is kept exactly, so the estimate is 1 after one insert.
        CollPeer kept = new CollPeer(cluster, new CollectionOptions(CARDINALITY, 10), IS_BAG);
        kept.insert(items[0]);
        assertTrue(kept.cardinalityIsMaintained());
        assertEquals(1, kept.cardinalityEstimate());
        // A bag reports DUPLICATES although only CARDINALITY was passed.
        assertEquals(DUPLICATES | CARDINALITY, kept.getBehavior());
        // On a maintained collection setCardinality leaves the estimate at the real count, and a
        // null element argument is refused.
        kept.setCardinality(5, items[0]);
        assertEquals(1, kept.cardinalityEstimate());
        try {
            kept.setCardinality(5, null);
            fail();
        } catch (CollectionException expected) {
        }
        // On a set the DUPLICATES bit is dropped, so getBehavior reports 0. Without CARDINALITY
        // the estimate is the 10 from the options, not the real count of 1.
        CollPeer estimated = new CollPeer(cluster, new CollectionOptions(DUPLICATES, 10), IS_SET);
        estimated.insert(items[0]);
        assertFalse(estimated.cardinalityIsMaintained());
        assertEquals(0, estimated.getBehavior());
        assertEquals(10, estimated.cardinalityEstimate());
        // setCardinality overwrites the estimate with 3. updateCardinality counts the one real
        // element, returns 1 and stores it as the new estimate.
        estimated.setCardinality(3, null);
        assertEquals(3, estimated.cardinalityEstimate());
        assertEquals(1, estimated.updateCardinality());
        assertEquals(1, estimated.cardinalityEstimate());
        // An empty list with behaviour 0 still reports DUPLICATES and ORDER.
        assertEquals(DUPLICATES | ORDER, make(IS_LIST, 0).getBehavior());
        try {
            estimated.r5_changeBehavior(DUPLICATES, true);   // refused from release 6 on
            fail();
        } catch (CollectionException expected) {
        }
    }

    @Test
    public void dictionaryValuesKeysAndAssignment() {
        begin();
        DictPeer_int dict = new DictPeer_int(cluster, new CollectionOptions(0, 0));
        dict.insert(1, items[0]);
        dict.insert(2, items[1]);
        dict.insert(2, items[2]);
        // Key 2 holds two values and key 3 none, so the counts are 2 and 0.
        assertEquals(2, dict.countValues(2));
        assertEquals(0, dict.countValues(3));
        Cursor c = dict.newCursor(0);
        c.first();
        c.next();
        // The cursor's second element is under key 2, which retrieveKey reports.
        assertEquals(2, dict.retrieveKey(c));
        DictPeer_int copy = new DictPeer_int(cluster, new CollectionOptions(0, 0));
        // set fills copy with dict's three entries. Later removals from dict leave copy at 3.
        copy.set(dict);
        assertEquals(2, copy.countValues(2));
        // The second argument picks among key 2's values. 1 gives items[2], the later of the two
        // inserted; once it is gone the same call returns null.
        assertSame(items[2], dict.removeValue(2, 1));
        assertNull(dict.removeValue(2, 1));
        assertEquals(1, dict.countValues(2));
        assertEquals(3, copy.cardinality());
        try {
            // c was opened on dict, so copy rejects it.
            copy.retrieveKey(c);
            fail();
        } catch (InvalidCursorException expected) {
        }
    }
}
