/*
 * Tests what the sp engine reports about itself and about sessions. It covers the storage system
 * name and release, the refusal of safe cursors, per-session counters across a leave and join,
 * counters printed when shutdown ends the session, a schema evolution session in a child JVM, and
 * each session's own default cluster size. Sessions come from ServerBackEndTest.open or from the
 * local open, which adds one property. The @After method ends whichever session the field holds.
 * counter reads one entry from the Properties that getCounters returns, by name after the common
 * prefix.
 */
package com.zenvenix.imp.dbms.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.coll.CollectionException;
import com.zenvenix.coll.CollectionOptions;
import com.zenvenix.coll.imp.CollPeer;
import com.zenvenix.imp.Version;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest.Item;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import org.junit.After;
import org.junit.Test;

/** The storage system, sessions and their counters and settings on the stand-in of the server. */
public class SessionTest {

    /**
     * The prefix of every counter name, both in getCounters and in the printed output.
     */
    private static final String COUNTER = "com.zenvenix.imp.dbms.Server.client_";
    private static int count;
    private Session session;

    @After
    public void terminate() {
        ServerBackEndTest.close(session);
    }

    /** A session on the server back end with one more property, joined. */
    private static Session open(String name, String value) {
        Properties p = new Properties();
        p.setProperty("com.zenvenix.product", "ObjectStore");
        p.setProperty("com.zenvenix.storageEngine", "sp");
        p.setProperty(name, value);
        Session session = Session.create(null, p);
        session.join();
        return session;
    }

    private Database create() {
        return Database.create("/sp/session-" + count++, Database.allRead | Database.allWrite);
    }

    private static int counter(Properties counters, String name) {
        // A missing counter makes getProperty return null, and parseInt then throws
        // NumberFormatException.
        return Integer.parseInt(counters.getProperty(COUNTER + name));
    }

    @Test
    public void theStorageSystemIsReportedWithTheReleaseThatRefusesSafeCursors() {
        session = ServerBackEndTest.open();
        String name = ObjectStore.storageSystemName();
        assertTrue(name.length() > 0);
        // The product name ends with " to " followed by the storage system name.
        assertTrue(ObjectStore.productName().endsWith(" to " + name));
        assertEquals(Version.major, ObjectStore.majorRelease());
        assertEquals(Version.minor, ObjectStore.minorRelease());

        Database db = create();
        Transaction tx = Transaction.begin(7);
        // A set peer in the database's default cluster, made only so its newCursor can be called.
        CollPeer set = new CollPeer(db.getDefaultSegment().getDefaultCluster(),
                                    new CollectionOptions(0, 0), CollPeer.IS_SET);
        try {
            set.newCursor(0x2);   // the flag of a safe cursor
            fail();
        } catch (CollectionException expected) {
        }
        tx.commit();
    }

    @Test
    public void countersCountTheSessionsWorkAcrossALeaveAndAreReset() {
        session = ServerBackEndTest.open();
        Database db = create();
        Transaction tx = Transaction.begin(7);
        db.createRoot("item", new Item(1, "one"));
        tx.commit();
        // Passing true resets the counters after reading them, so the later read starts again from
        // zero for created objects and commits.
        Properties counters = session.getCounters(true);
        assertEquals(2, counter(counters, "objects_created"));
        assertEquals(1, counter(counters, "transactions_committed"));

        // Leaving detaches the session from the thread, so there is no current session until join
        // reattaches the same one.
        Session.leave();
        assertNull(Session.getCurrent());
        session.join();
        assertSame(session, Session.getCurrent());
        tx = Transaction.begin(6);
        assertEquals("one", ((Item) db.getRoot("item")).s());
        tx.abort();
        // The counts made after the reset, across the leave and join, show the session kept
        // counting.
        counters = session.getCounters(false);
        assertEquals(0, counter(counters, "objects_created"));
        assertEquals(0, counter(counters, "transactions_committed"));
        assertEquals(2, counter(counters, "objects_fetched"));
        // The one abort since the reset.
        assertEquals(1, counter(counters, "transactions_aborted"));
    }

    @Test
    public void countersArePrintedAtTerminateAndShutdownEndsTheSession() {
        // This property makes the session print its counters when it ends.
        session = open("com.zenvenix.printCounters", "true");
        Transaction.begin(7);
        Transaction.current().commit();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard error with an autoflushing stream. The finally block puts the old one
        // back so later output is not lost.
        System.setErr(new PrintStream(printed, true));
        try {
            // Shutdown ends the session too, which prints the counters.
            ObjectStore.shutdown(false);
        } finally {
            System.setErr(err);
        }
        assertFalse(session.isActive());
        // The single commit made above appears in the printed counters.
        assertTrue(printed.toString(), printed.toString().contains(COUNTER + "transactions_committed=1"));
    }

    /** Run in a child JVM, as no other session may be made there: a schema evolution session. */
    public static class SchemaEvolveSession {
        public static void main(String[] args) {
            Properties p = new Properties();
            p.setProperty("com.zenvenix.product", "ObjectStore");
            p.setProperty("com.zenvenix.storageEngine", "sp");
            // Created with the release numbers from Version, the same ones the storage system
            // reports.
            Session se = Session.createSchemaEvolve(null, Version.major, Version.minor,
                                                    Version.maintenance, p);
            se.join();
            Database db = Database.create("/sp/evolve", Database.allRead | Database.allWrite);
            Transaction tx = Transaction.begin(7);
            db.createRoot("item", new Item(1, "one"));
            tx.commit();
            se.terminateSchemaEvolve();
            // The printed line is how the parent JVM learns whether the session ended.
            System.out.println("ended " + se.isActive());
        }
    }

    @Test
    public void aSchemaEvolutionSessionWorksAndEnds() throws Exception {
        // The child uses the same java binary, library path and class path, so it loads the same
        // classes and native libraries.
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), SchemaEvolveSession.class.getName());
        // Merges the child's error output, so a failure shows in the assertion message.
        pb.redirectErrorStream(true);
        Process child = pb.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(child.getInputStream().readAllBytes());
        // The child must exit with 0 and report the session as no longer active.
        assertEquals(out, 0, child.waitFor());
        assertTrue(out, out.contains("ended false"));
    }

    @Test
    public void eachSessionKeepsItsDefaultClusterSize() {
        // The property sets the session's starting default cluster size.
        session = open("com.zenvenix.defaultClusterSize", "65536");
        assertEquals(65536, session.getDefaultClusterSize());
        // 1 << 20 is 1048576 bytes.
        session.setDefaultClusterSize(1 << 20);
        assertEquals(1 << 20, session.getDefaultClusterSize());
        // Page size is read from Session itself, not from one session.
        assertEquals(4096, Session.getPageSize());
        // Leaving lets another session be created and joined in this thread.
        Session.leave();
        Session other = ServerBackEndTest.open();
        try {
            // The new session does not inherit the size set on the first one.
            assertTrue(other.getDefaultClusterSize() != 1 << 20);
        } finally {
            // Ended before the first session rejoins the thread.
            other.terminate();
        }
        session.join();
        // The first session kept its own setting across the leave and join.
        assertEquals(1 << 20, session.getDefaultClusterSize());
    }
}
