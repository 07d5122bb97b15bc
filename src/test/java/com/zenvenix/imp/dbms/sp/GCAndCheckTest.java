/*
 * Runs garbage collection, show, showDB and check against databases on the server back end. Each
 * test makes a fresh database through begin, stores objects with placed so that only roots,
 * exports or collections reach them, and commits. GC then runs with the database closed and no
 * transaction, and its counts are read back from the returned Properties. The output of show and
 * check is captured with printed and matched as text.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Database;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.coll.CollectionOptions;
import com.zenvenix.coll.imp.CollPeer;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;

/** Garbage collection, show and check on the server back end, run on the stand-in. */
public class GCAndCheckTest {

    /**
     * Static so each test, run on a new instance, gets a database path of its own.
     */
    private static int count;
    private Session session;
    private Database db;

    /** A new database, in an update transaction. */
    private Transaction begin(String name) {
        session = ServerBackEndTest.open();
        db = Database.create("/sp/" + name + count++, Database.allRead | Database.allWrite);
        return Transaction.begin(7);
    }

    /** An object made persistent in a placement with nothing referring to it. */
    private static <T> T placed(T o, com.zenvenix.Placement where) {
        ObjectStore.migrate(o, where, false);
        return o;
    }

    private static int property(Properties p, String name) {
        // Keys carry the com.zenvenix.gc prefix; a missing key gives null, which parseInt rejects
        // with NumberFormatException.
        return Integer.parseInt(p.getProperty("com.zenvenix.gc." + name));
    }

    /** What a call prints on a stream. */
    private interface Printer { void print(PrintStream out); }

    private static String printed(Printer p) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush puts all output in the buffer before toString decodes it with the default
        // charset.
        p.print(new PrintStream(bytes, true));
        return bytes.toString();
    }

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    @Test
    public void gcReclaimsWhatRootsExportsAndCollectionsDontReach() {
        Transaction tx = begin("gc");
        CollPeer set = new CollPeer(db.getDefaultSegment().getDefaultCluster(),
                                    new CollectionOptions(0, 0), CollPeer.IS_SET);
        set.insert(new Item(4, null));
        db.createRoot("all", new Object[] { new Item(1, "a string of its own"), new Item(2, null),
                                            set });
        ObjectStore.export(placed(new Item(3, null), db));
        placed(new Item(5, "garbage with a string"), db);
        placed(new Object[] { new Item(6, null) }, db);
        tx.commit();
        // GC refuses an open database, as a later test shows, so the database is closed after the
        // commit.
        db.close();

        Properties p = db.GC();
        // Kept: the root's array, items 1 to 4, item 1's string and the set; gone: item 5, its
        // string, the other array and item 6.
        assertEquals(4, property(p, "reclaimedObjects"));
        assertEquals(7, property(p, "reachableObjects"));

        // Reopened in update mode to read what GC kept; the root array's string and the set's
        // element must still resolve.
        db.open(Database.openUpdate);
        tx = Transaction.begin(6);
        Object[] all = (Object[]) db.getRoot("all");
        ObjectStore.fetch(all);
        assertEquals("a string of its own", ((Item) all[0]).s());
        assertEquals(4, ((Item) ((CollPeer) all[2]).elements().nextElement()).n());
        // A TreeSet sorts the numbers, so the string comparison does not depend on listing order.
        TreeSet<Integer> left = new TreeSet<Integer>();
        for (Iterator i = db.getDefaultSegment().getObjects(Item.class); i.hasNext(); )
            left.add(((Item) i.next()).n());
        assertEquals("[1, 2, 3, 4]", left.toString());
        tx.commit();
    }

    @Test
    public void segmentGCReclaimsOnlyInItsSegment() {
        Transaction tx = begin("seggc");
        Segment second = db.createSegment();
        Item far = placed(new Item(1, null), second);
        ObjectStore.export(far);   // as a reference from another segment must be
        db.createRoot("far", new Object[] { far });
        placed(new Item(2, null), second);
        placed(new Item(3, null), db);
        tx.commit();
        db.close();

        // The second segment holds far and item 2; only item 2 is reclaimed, and far stays
        // reachable through its export.
        Properties p = second.GC();
        assertEquals(1, property(p, "reclaimedObjects"));
        assertEquals(1, property(p, "reachableObjects"));
        // Run after the segment's own collection, the whole-database run reclaims item 3, the one
        // unreachable object left.
        p = db.GC();
        assertEquals(1, property(p, "reclaimedObjects"));
        assertEquals(2, property(p, "reachableObjects"));
    }

    @Test
    public void gcWantsNoTransactionAndTheDatabaseClosed() {
        Transaction tx = begin("gcrefused");
        Segment segment = db.getDefaultSegment();
        // Checked while the transaction is open, because after the commit the database is still
        // open and GC fails for that reason instead.
        try {
            db.GC();
            fail();
        } catch (TransactionInProgressException expected) {
        }
        tx.commit();
        try {
            segment.GC();
            fail();
        } catch (DatabaseOpenException expected) {
        }
    }

    @Test
    public void displayGarbageAndDebugTracePrint() {
        Transaction tx = begin("gcshow");
        placed(new Item(1, null), db);
        tx.commit();
        db.close();
        Properties args = new Properties();
        args.setProperty("com.zenvenix.gc.displayGarbage", "1");
        args.setProperty("com.zenvenix.gc.debugTrace", "true");
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // GC prints to System.out, so output is redirected into a buffer and restored in finally
        // even if GC throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            db.GC(args);
        } finally {
            System.setOut(out);
        }
        String shown = bytes.toString();
        // (?s) lets .* span lines, and the $ in the nested class name is escaped so the regex
        // takes it literally.
        assertTrue(shown, shown.matches("(?s).*Garbage: <\\d+\\|0\\|0\\|16> "
                                        + Item.class.getName().replace("$", "\\$") + "\n.*"));
        assertTrue(shown, shown.contains("1 objects reclaimed, 0 reachable"));
    }

    @Test
    public void showAndShowDBPrintWhatTheDatabaseHolds() {
        Transaction tx = begin("show");
        db.createRoot("item", new Item(7, "seventeen chars.."));
        tx.commit();
        tx = Transaction.begin(6);
        // The expected text names the database path, the root, segment 0, the Item's size and the
        // value of its string.
        String shown = printed(out -> db.show(out, true, true));
        assertTrue(shown, shown.contains("Name: " + db.getPath()));
        assertTrue(shown, shown.contains("There is one root:"));
        assertTrue(shown, shown.contains(" Name: item   Type: " + Item.class.getName()));
        assertTrue(shown, shown.contains("Segment: 0"));
        // An Item: its int and the 24-byte reference to its string, which is 17 bytes.
        assertTrue(shown, shown.matches("(?s).*  +28  " + Item.class.getName().replace("$", "\\$")
                                        + "\n.*"));
        assertTrue(shown, shown.contains("  Value: \"seventeen chars..\""));
        // showDB with both flags false still reports the root.
        String summary = printed(out -> db.showDB("ignored", out, false, false));
        assertTrue(summary, summary.contains("There is one root:"));
        tx.commit();
    }

    @Test
    public void checkReportsAReferenceToADestroyedObject() {
        Transaction tx = begin("check");
        db.createRoot("pair", new Object[] { new Item(1, null), new Item(2, null) });
        tx.commit();
        tx = Transaction.begin(7);
        // check returns true while both elements of the array are live.
        assertTrue(db.check(System.out));
        Object[] pair = (Object[]) db.getRoot("pair");
        ObjectStore.fetch(pair);
        ObjectStore.destroy(pair[1]);
        tx.commit();
        tx = Transaction.begin(6);
        // The assertion runs inside the lambda, so check's result is tested while its report goes
        // to the buffer.
        String report = printed(out -> assertFalse(db.check(out)));
        assertTrue(report, report.contains("The array element 1 in the object"));
        assertTrue(report, report.contains(
                "The reference is invalid because the object was destroyed."));
        tx.commit();
    }
}
