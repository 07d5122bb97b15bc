/*
 * Exercises the server collection's string queries, bound queries and indexes end to end. Each
 * test calls begin to open a session, create a fresh database and build four linked Part objects.
 * It then fills a CollPeer through make and checks results with assertHolds, and terminate closes
 * the session after every test. Bound queries wrap a QueryPeer whose variables are bound before
 * each run. Index tests record how often an index is used and check that inserts, removals,
 * duplicate keys, an abort and a garbage collection leave the indexes consistent with the set.
 */
package com.zenvenix.coll.imp;

import static com.zenvenix.coll.imp.CollPeer.IS_BAG;
import static com.zenvenix.coll.imp.CollPeer.IS_SET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.ClassInfo;
import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.coll.BoundQueryException;
import com.zenvenix.coll.Collection;
import com.zenvenix.coll.CollectionOptions;
import com.zenvenix.coll.DuplicateKeyException;
import com.zenvenix.coll.InvalidQueryStringException;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest;
import java.util.NoSuchElementException;
import org.junit.After;
import org.junit.Test;

/**
 * String and bound queries, their deletion, and indexes of the server's collections, run on the
 * stand-in of the server's client.
 */
public class QueriesAndIndexesTest {

    /** A persistent class with an int, a long, a String and a reference field. */
    public static class Part extends Persistent {
        static {
            // Paths may be built on these fields, but not on big.
            for (String field : new String[] {"n", "name", "next"})
                ClassInfo.noteIndexableField(Part.class.getName() + "." + field);
        }

        /**
         * Field numbers 1 to 4 in initializeContents and flushContents follow the order n, big,
         * name, next; the two methods must keep the same numbering or stored values land in the
         * wrong fields.
         */
        public int n;
        public long big;
        public String name;
        public Part next;

        public Part(int n, long big, String name, Part next) {
            this.n = n; this.big = big; this.name = name; this.next = next;
        }
        /**
         * Leaves every field at its default; the ClassInfo argument is not used.
         */
        public Part(ClassInfo ci) { }

        /**
         * Fetches first so n is read from the stored state; two Parts with the same n hash alike.
         */
        public int hashCode() { Persistent.fetch(this); return n; }

        public void initializeContents(GenericObject g) {
            ClassInfo ci = ClassInfo.get(Part.class);
            n = g.getIntField(1, ci);
            big = g.getLongField(2, ci);
            name = g.getStringField(3, ci);
            next = (Part) g.getClassField(4, ci);
        }
        public void flushContents(GenericObject g) {
            ClassInfo ci = ClassInfo.get(Part.class);
            g.setIntField(1, n, ci);
            g.setLongField(2, big, ci);
            g.setStringField(3, name, ci);
            g.setClassField(4, next, ci);
        }
        public void clearContents() { n = 0; big = 0; name = null; next = null; }
    }

    /** The switches of an index: ordered (serves ranges too), unique keys. */
    private static final int ORDERED = 1, UNIQUE = 2;
    /**
     * Class name passed to every string query, path and QueryPeer as the element type.
     */
    private static final String PART = Part.class.getName();

    /**
     * Static so each begin in one run gives the database path a new suffix, e.g. queries0 then
     * queries1.
     */
    private static int count;
    private Session session;
    private Database db;
    private Cluster cluster;
    /**
     * Rebuilt by each begin call; the tests pick elements by position.
     */
    private final Part[] parts = new Part[4];

    /** Opens a session and a new database and begins an update transaction. */
    private Transaction begin() {
        session = ServerBackEndTest.open();
        db = Database.create("/sp/queries" + count++, Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        cluster = db.getDefaultSegment().getDefaultCluster();
        // parts[i] gets n = i + 1, big = (i + 1) * 10000000000, name part-(i + 1), and next =
        // parts[0] for all but parts[0], whose next is null. parts[0] is built first so the later
        // elements can point to it; for example parts[2] is n 3, big 30000000000, name part-3.
        for (int i = 0; i < parts.length; i++)
            parts[i] = new Part(i + 1, (i + 1) * 10000000000L, "part-" + (i + 1),
                                i > 0 ? parts[0] : null);
        return tx;
    }

    /**
     * Builds an empty collection of the given type in the current cluster and inserts the elements
     * in order; with IS_BAG a repeated element is kept each time, as the first test relies on.
     */
    private CollPeer make(int type, Part... elements) {
        CollPeer c = new CollPeer(cluster, new CollectionOptions(0, 0), type);
        for (Part e : elements)
            c.insert(e);
        return c;
    }

    /**
     * Checks the size first, so with distinct expected elements the collection must hold exactly
     * them; a bag with an extra duplicate fails the count.
     */
    private static void assertHolds(Collection c, Part... expected) {
        assertEquals(expected.length, c.cardinality());
        for (Part e : expected)
            assertTrue(c.contains(e));
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    /**
     * The bag holds n values 1, 2, 2, 3. With true the result drops duplicates, giving parts[1]
     * and parts[2]; with false it keeps them, giving three elements with parts[1] counted twice. A
     * pick with no match throws NoSuchElementException, and size, which is not a field of Part,
     * throws InvalidQueryStringException.
     */
    @Test
    public void stringQueriesTestPickAndKeepDuplicates() {
        begin();
        CollPeer bag = make(IS_BAG, parts[0], parts[1], parts[1], parts[2]);
        assertTrue(bag.exists(PART, "n > 2"));
        assertFalse(bag.exists(PART, "n > 3"));
        assertSame(parts[2], bag.queryPick(PART, "name == \"part-3\""));
        assertHolds(bag.query(PART, "n >= 2", true), parts[1], parts[2]);
        Collection all = bag.query(PART, "n >= 2", false);
        assertEquals(3, all.cardinality());
        assertEquals(2, all.count(parts[1]));
        try {
            bag.queryPick(PART, "n > 3");
            fail();
        } catch (NoSuchElementException expected) {
        }
        try {
            bag.exists(PART, "size > 3");
            fail();
        } catch (InvalidQueryStringException expected) {
        }
    }

    /**
     * With the first bindings, big > 10000000000 drops parts[0], whose big equals the bound, and
     * name != part-3 drops parts[2]. next == parts[0] keeps the rest, leaving parts[1] and
     * parts[3]. Raising least to 20000000000 and changing other to part-4 leaves only parts[2].
     * Binding first to null matches only parts[0], whose big fails the bound, so nothing exists;
     * least 0 then lets parts[0] through.
     */
    @Test
    public void boundQueriesReadLongStringAndObjectVariables() {
        begin();
        CollPeer set = make(IS_SET, parts);
        BoundQueryPeer q = new BoundQueryPeer(
                new QueryPeer(PART, "big > least && name != other && next == first", db, 0));
        q.bind("least", 10000000000L);
        q.bind("other", "part-3");
        q.bind("first", (Object) parts[0]);
        assertHolds(set.query(q, true), parts[1], parts[3]);
        q.bind("least", 20000000000L);
        q.bind("other", (Object) "part-4");
        assertSame(parts[2], set.queryPick(q));
        q.bind("first", (Object) null);
        assertFalse(set.exists(q));
        q.bind("least", 0L);
        assertSame(parts[0], set.queryPick(q));
        // least is compared with the long field big, and an int bound to it is refused when the
        // query runs, not when bind is called.
        q.bind("least", 1);
        try {
            set.exists(q);
            fail();
        } catch (BoundQueryException expected) {
        }
        // Binding a different name leaves other unbound, which also fails only when the query
        // runs.
        BoundQueryPeer unbound = new BoundQueryPeer(new QueryPeer(PART, "name == other", db, 0));
        unbound.bind("another", "part-1");
        try {
            set.queryPick(unbound);
            fail();
        } catch (BoundQueryException expected) {
        }
    }

    /**
     * A BoundQueryPeer stays tied to its QueryPeer: once the query is destroyed, running the bound
     * query throws ObjectNotFoundException. The rest checks that a bound query, a query and a
     * holder with a binding can be destroyed or deleted without error.
     */
    @Test
    public void queriesBoundQueriesAndHoldersAreDeleted() {
        begin();
        CollPeer set = make(IS_SET, parts);
        QueryPeer query = new QueryPeer(PART, "n < most", db, 0);
        BoundQueryPeer q = new BoundQueryPeer(query);
        q.bind("most", 2);
        // most is 2, so only parts[0], with n 1, matches.
        assertSame(parts[0], set.queryPick(q));
        ObjectStore.destroy(query);
        try {
            set.queryPick(q);
            fail();
        } catch (ObjectNotFoundException expected) {
        }
        ObjectStore.destroy(q);
        new QueryPeer(PART, "n < 2", db, 0).delete();
        ListHolderPeer holder = new ListHolderPeer();
        holder.bind("most", 3);
        holder.delete();
    }

    @Test
    public void anIndexIsKeptUpAndUsedByTheQueriesThatCompareItsPath() {
        begin();
        CollPeer set = make(IS_SET, parts[0], parts[1], parts[2]);
        PathPeer n = new PathPeer(PART, "n", db);
        set.addIndex(n, ORDERED);
        // The index was made without UNIQUE, so asking for ORDERED | UNIQUE finds no match.
        assertTrue(set.hasIndex(n, ORDERED));
        assertFalse(set.hasIndex(n, ORDERED | UNIQUE));
        // The index is kept up on insert and remove: the set now holds n values 1, 3 and 4, and
        // the queries below see exactly these.
        set.insert(parts[3]);
        set.remove(parts[1]);
        CollPeer.setRecordIndexUse(true);
        // Clearing after enabling makes the count below start from zero for this test.
        CollPeer.clearIndexUseHistory();
        assertHolds(set.query(PART, "n > 1 && name != \"part-9\""), parts[2], parts[3]);
        assertSame(parts[0], set.queryPick(PART, "(n <= 1)"));
        assertHolds(set.query(PART, "name != \"part-9\""), parts[0], parts[2], parts[3]);
        // Only the two queries that compare n used the index; the query on name alone did not.
        assertEquals(2, CollPeer.getIndexUseCount());
        set.dropIndex(n);
        assertFalse(set.hasIndex(n, 0));
        // Re-added with no switches.
        set.addIndex(n);
        assertTrue(set.exists(PART, "n == 4"));
        assertFalse(set.exists(PART, "n > 3 && n < 4"));
        // Of the two queries just run, only one used the index without ORDERED, so the count rises
        // from 2 to 3.
        assertEquals(3, CollPeer.getIndexUseCount());
        CollPeer.setRecordIndexUse(false);
        n.delete();
        // Paths may only be built on fields noted in Part's static block, and big is not one of
        // them.
        try {
            new PathPeer(PART, "big", db);
            fail();
        } catch (InvalidQueryStringException expected) {
        }
    }

    /**
     * A refused insert leaves the set at two elements. A unique index on next fails because
     * parts[1] and parts[2] both point to parts[0], and nothing of it is left. After the commit,
     * the abort undoes both adding the index on next.n and dropping the one on name, and that
     * state survives closing, collecting and reopening the database.
     */
    @Test
    public void aUniqueIndexRefusesADuplicateKeyAndAnAbortUndoesAnIndex() {
        Transaction tx = begin();
        CollPeer set = make(IS_SET, parts[0], parts[1]);
        PathPeer name = new PathPeer(PART, "name", db);
        set.addIndex(name, UNIQUE, cluster);
        try {
            set.insert(new Part(5, 0, "part-1", null));
            fail();
        } catch (DuplicateKeyException expected) {
        }
        assertEquals(2, set.cardinality());
        set.insert(parts[2]);
        PathPeer next = new PathPeer(PART, "next", db);
        try {
            set.addIndex(next, UNIQUE);
            fail();
        } catch (DuplicateKeyException expected) {
        }
        assertFalse(set.hasIndex(next, 0));
        db.createRoot("set", set);
        tx.commit(ObjectStore.RETAIN_HOLLOW);
        tx = Transaction.begin(7);
        set = (CollPeer) db.getRoot("set");
        set.addIndex(new PathPeer(PART, "next.n", db));
        set.dropIndex(new PathPeer(PART, "name", db));
        tx.abort();
        db.close();
        db.GC();   // which keeps the indexes of a set it keeps
        db.open(Database.openUpdate);
        Transaction.begin(6);
        set = (CollPeer) db.getRoot("set");
        assertFalse(set.hasIndex(new PathPeer(PART, "next.n", db), 0));
        assertTrue(set.hasIndex(new PathPeer(PART, "name", db), UNIQUE));
    }
}
