/*
 * Drives ObjectTable directly over its files in a temporary folder: object table, data file and
 * freemap. Fields and methods that cannot otherwise be reached are set or called by reflection,
 * through set, get and getDeclaredMethod. committedObject builds the state most tests start from,
 * one 100-byte object committed in transaction 1. A test then changes, aborts, recovers or sweeps,
 * and checks the entry's type, data offset or transaction number. The @After method closes the
 * shared files kept in ObjectTable's static scrafTable, so no open file carries into the next test
 * or a reopen in the same test.
 */
package com.zenvenix.imp.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The object table's files used without a session (the file engine's server is never loaded):
 * the freemap written and read back, commit, recovery, and the undo of a transaction and of GC sweeps.
 */
public class ObjectTableFilesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A new table for every test, since JUnit makes a new instance per test method.
     */
    private ObjectTable table = new ObjectTable();

    @Test
    public void allocationsSurviveWritingAndRereadingTheFreemapFile() throws Exception {
        ObjectTable.CachedFreemap written = freemap("db.odf");
        // Reserves bytes 0 to 127, so the first alloc lands at 128, as checked below.
        written.allocAt(0, 128);
        written.writeHeader(true);
        int small = written.alloc(100, 0);
        int large = written.alloc(300000, 0); // fills the first region and reaches the second
        written.writeHeader(false);
        written.forceOutput();
        // Closes the shared files so the freemap is read back from disk rather than from an open
        // buffer.
        release();

        ObjectTable.CachedFreemap read = freemap("db.odf");
        // readHeader returns false for this file.
        assertFalse(read.readHeader(file("db.odf").getPath()));
        assertEquals(written.getSize(), read.getSize());
        assertEquals(128, small);
        // everything before the end of the large block is taken, so the next block follows it
        assertEquals(large + 300000, read.alloc(8, 0));
    }

    @Test
    public void abortAfterWriteAndDeleteRestoresTheCommittedStorage() throws Exception {
        // The file classes are inner classes of ObjectTable, hence the table.new form.
        table.OTFile = table.new CachedObjectTable(file("db.odt").getPath(), "rw", file("db.odt"), false);
        table.dataFile = table.new CachedRandomAccessFile(file("db.odb").getPath(), "rw", file("db.odb"), false, false);
        table.freemap = freemap("db.odf");
        table.freemap.allocAt(0, 128);
        set("OTEFreeList", -1);
        table.commitState = ObjectTable.CS_NEEDS_RECOVERY;
        byte[] contents = new byte[100];
        int oid = table.allocateObject(100, 300, 0);
        table.writeObject(oid, 300, contents, 100, 0);
        // The offset after the first write is the committed place that undo must restore.
        int committed = table.OTFile.getOTEDataFileOffset(oid);
        // Together with lastTransactionCommitted set to 1, this takes the place of a commit for
        // the first write.
        table.objectTableLength = table.newObjectTableLength;
        set("lastTransactionCommitted", 1);

        table.writeObject(oid, 300, contents, 100, 0);
        table.deleteObject(oid, 300, true, false);
        // Undo must bring back a live entry at the committed offset, despite the second write and
        // the delete.
        table.undoOTChanges(true);
        assertEquals(ObjectTable.OT_LIVE_OBJECT, table.OTFile.getOTEType(oid));
        assertEquals(committed, table.OTFile.getOTEDataFileOffset(oid));
    }

    @Test
    public void readingAnObjectChargesItsBytesOnce() throws Exception {
        int oid = committedObject();
        set("IOCost", 0);
        table.readObject(oid, new byte[100], 100);
        assertEquals(100, get("IOCost"));
    }

    @Test
    public void sectorsWrittenByACommitCountAgainInTheNextTransaction() throws Exception {
        int oid = committedObject();
        table.writeObject(oid, 300, new byte[100], 100, 0);
        // The commit in committedObject wrote this sector; writing again in a new transaction
        // counts it as modified once more.
        assertEquals(1, table.nModifiedSectors);
    }

    @Test
    public void sectorsUndoneByRecoveryCountAgainInTheNextTransaction() throws Exception {
        table = new ObjectTableWithRecovery();
        int oid = committedObject();
        table.writeObject(oid, 300, new byte[100], 100, 0);
        // Recovery undoes the uncommitted write. The next write must still count its sector once.
        table.recoverDatabase(true, false, false, null, null, null);
        table.writeObject(oid, 300, new byte[100], 100, 0);
        assertEquals(1, table.nModifiedSectors);
    }

    @Test
    public void abortAfterTheFullGCSweepRestoresAnUnreferencedLiveObject() throws Exception {
        int oid = committedObject();
        int committed = table.OTFile.getOTEDataFileOffset(oid);
        // The sweep draws on theGCBufferPool, so the field gets a 1024-byte pool before it runs.
        Field pool = ObjectTable.class.getDeclaredField("theGCBufferPool");
        pool.setAccessible(true);
        pool.set(table, new com.zenvenix.imp.Pool(new GCBufferFactory(), 1024, false));
        Method sweep = ObjectTable.class.getDeclaredMethod("objectGCSweep", Properties.class);
        sweep.setAccessible(true);
        // Nothing references the object, so the full sweep marks its entry unused.
        sweep.invoke(table, new Properties());
        assertEquals(ObjectTable.OT_UNUSED, table.OTFile.getOTEType(oid));
        // Undo must bring back the live entry at its committed offset.
        table.undoOTChanges(true);
        assertEquals(ObjectTable.OT_LIVE_OBJECT, table.OTFile.getOTEType(oid));
        assertEquals(committed, table.OTFile.getOTEDataFileOffset(oid));
    }

    @Test
    public void abortAfterAnOTGCSweepStepKeepsAReferencedDeadEntry() throws Exception {
        int oid = committedObject();
        // The object is deleted and the delete committed, so its entry is dead before the sweep.
        table.deleteObject(oid, 300, true, false);
        table.commitInternal();
        table.OTFile.setOTEReferenceSeen(oid, 1); // the mark phase found a reference to it
        set("cleanupState", ObjectTable.CL_SWEEPING);
        table.debugWorkThreshold = 0;
        Method sweep = ObjectTable.class.getDeclaredMethod("otgcSweep");
        sweep.setAccessible(true);
        table.allocateObject(8, 300, 0);
        sweep.invoke(table);
        // The abort rewinds the sweep step together with the allocation. The entry stays dead
        // because a reference to it was seen.
        table.abort();
        table.allocateObject(8, 300, 0);
        sweep.invoke(table); // the rewound step visits the entry again
        assertEquals(ObjectTable.OT_DEAD_OBJECT, table.OTFile.getOTEType(oid));
    }

    @Test
    public void abortAfterAnOTGCSweepRecyclesAnEntryKeptByAnEarlierCycleLeavesItDead() throws Exception {
        int oid = committedObject();
        table.deleteObject(oid, 300, true, false);
        table.commitInternal();
        table.OTFile.setOTEReferenceSeen(oid, 1);
        set("cleanupState", ObjectTable.CL_SWEEPING);
        Method sweep = ObjectTable.class.getDeclaredMethod("otgcSweep");
        sweep.setAccessible(true);
        table.writeObject(table.allocateObject(8, 300, 0), 300, new byte[8], 8, 0);
        // The first sweep sees the reference and keeps the dead entry.
        sweep.invoke(table); // keeps the entry
        table.commitInternal();
        set("cleanupState", ObjectTable.CL_SWEEPING);
        set("cleanupPointer", 0);
        // With the state and pointer reset, this second sweep starts from the first entry in a new
        // transaction.
        table.allocateObject(8, 300, 0);
        sweep.invoke(table); // now recycles it
        // Aborting the recycling sweep must leave the entry dead rather than recycled.
        table.abort();
        assertEquals(ObjectTable.OT_DEAD_OBJECT, table.OTFile.getOTEType(oid));
    }

    @Test
    public void abortWhileCommitWritesTheTableUndoesTheTransaction() throws Exception {
        int oid = committedObject();
        int committed = table.OTFile.getOTEDataFileOffset(oid);
        table.writeObject(oid, 300, new byte[100], 100, 0);
        // the state commitInternal leaves when flushing the object table fails
        set("lastTransactionCommitted", 2);
        // Together with lastTransactionCommitted, this puts the table in the state of a failed
        // commit.
        table.objectTableLength = table.newObjectTableLength;
        Field writing = ObjectTable.class.getDeclaredField("commitWritingOT");
        writing.setAccessible(true);
        // With commitWritingOT true, abort must still restore the committed offset and transaction
        // number 1.
        writing.setBoolean(table, true);
        table.abort();
        assertEquals(committed, table.OTFile.getOTEDataFileOffset(oid));
        assertEquals(1, table.OTFile.getOTETransactionNumber(oid));
    }

    @Test
    public void aRelease612TableHeaderIsAcceptedForUpgrade() throws Exception {
        table.OTFile = table.new CachedObjectTable(file("db.odt").getPath(), "rw", file("db.odt"), false);
        Field major = ObjectTable.class.getDeclaredField("majorVersion");
        major.setAccessible(true);
        // The header is written with these two values. Reading it back must succeed and keep the
        // major version 9.
        major.setShort(table, (short) 9);
        set("upgradeType", 6);
        table.writeOTFileHeader(true);
        Method read = ObjectTable.class.getDeclaredMethod("readOTFileHeader", String.class);
        read.setAccessible(true);
        read.invoke(table, file("db.odt").getPath()); // upgradeToRelease70 takes it from here
        assertEquals(9, table.getMajorVersion());
    }

    @Test
    public void sizingTheSharedTableBufferForAnotherOpenerKeepsTheLoadedPage() throws Exception {
        table.OTFile = table.new CachedObjectTable(file("db.odt").getPath(), "rw", file("db.odt"), false);
        // Creates entry 0 as a live object.
        table.OTFile.initOTE(0, 8, 1, 300);
        table.OTFile.invalidateOTECache(); // the entry is now only in the shared page
        // Reading the contents sizes the shared buffer. Entry 0 must still read as live
        // afterwards.
        table.OTFile.readContents();
        assertEquals(ObjectTable.OT_LIVE_OBJECT, table.OTFile.getOTEType(0));
    }

    /** Files with one 100 byte object committed in transaction 1; unlocking needs no session. */
    private int committedObject() throws Exception {
        table.OTFile = table.new CachedObjectTable(file("db.odt").getPath(), "rw", file("db.odt"), false) {
            void unlock() {
            }
        };
        table.dataFile = table.new CachedRandomAccessFile(file("db.odb").getPath(), "rw", file("db.odb"), false, false);
        table.freemap = freemap("db.odf");
        table.freemap.allocAt(0, 128);
        set("OTEFreeList", -1);
        set("cleanupState", ObjectTable.CL_QUIESCENT);
        set("dataFileSize", 128);
        table.gcDisabled = true;
        table.commitState = ObjectTable.CS_NEEDS_RECOVERY;
        // Both headers are written before the first object is allocated.
        table.writeOTFileHeader(true);
        table.writeDataFileHeader(true);
        int oid = table.allocateObject(100, 300, 0);
        table.writeObject(oid, 300, new byte[100], 100, 0);
        // Commits the object so later changes can be undone back to this state.
        table.commitInternal();
        return oid;
    }

    private int get(String field) throws Exception {
        Field f = ObjectTable.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(table);
    }

    private File file(String name) {
        return new File(dir.getRoot(), name);
    }

    private ObjectTable.CachedFreemap freemap(String name) throws Exception {
        return table.new CachedFreemap(file(name).getPath(), "rw", file(name));
    }

    private void set(String field, int value) throws Exception {
        Field f = ObjectTable.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(table, value);
    }

    // Without a session the shared files cannot be closed through the engine, so they are dropped
    // from the shared table and closed directly.
    @After
    public void release() throws Exception {
        // Each value is cast to SharedCachedRandomAccessFile; a value of another type would throw
        // ClassCastException.
        for (Object f : ObjectTable.scrafTable.values()) {
            ((ObjectTable.SharedCachedRandomAccessFile) f).close();
        }
        // The table is static and outlives the test instance, so it is emptied for the next test.
        ObjectTable.scrafTable.clear();
    }
}
