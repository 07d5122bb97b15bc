package com.zenvenix.imp.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The object table's files used without a session (the file engine's server is never loaded):
 * the freemap written and read back, and the undo of a transaction.
 */
public class ObjectTableFilesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ObjectTable table = new ObjectTable();

    @Test
    public void allocationsSurviveWritingAndRereadingTheFreemapFile() throws Exception {
        ObjectTable.CachedFreemap written = freemap("db.odf");
        written.allocAt(0, 128);
        written.writeHeader(true);
        int small = written.alloc(100, 0);
        int large = written.alloc(300000, 0); // fills the first region and reaches the second
        written.writeHeader(false);
        written.forceOutput();
        release();

        ObjectTable.CachedFreemap read = freemap("db.odf");
        assertFalse(read.readHeader(file("db.odf").getPath()));
        assertEquals(written.getSize(), read.getSize());
        assertEquals(128, small);
        // everything before the end of the large block is taken, so the next block follows it
        assertEquals(large + 300000, read.alloc(8, 0));
    }

    @Test
    public void abortAfterWriteAndDeleteRestoresTheCommittedStorage() throws Exception {
        table.OTFile = table.new CachedObjectTable(file("db.odt").getPath(), "rw", file("db.odt"), false);
        table.dataFile = table.new CachedRandomAccessFile(file("db.odb").getPath(), "rw", file("db.odb"), false, false);
        table.freemap = freemap("db.odf");
        table.freemap.allocAt(0, 128);
        set("OTEFreeList", -1);
        table.commitState = ObjectTable.CS_NEEDS_RECOVERY;
        byte[] contents = new byte[100];
        int oid = table.allocateObject(100, 300, 0);
        table.writeObject(oid, 300, contents, 100, 0);
        int committed = table.OTFile.getOTEDataFileOffset(oid);
        table.objectTableLength = table.newObjectTableLength;
        set("lastTransactionCommitted", 1);

        table.writeObject(oid, 300, contents, 100, 0);
        table.deleteObject(oid, 300, true, false);
        table.undoOTChanges(true);
        assertEquals(ObjectTable.OT_LIVE_OBJECT, table.OTFile.getOTEType(oid));
        assertEquals(committed, table.OTFile.getOTEDataFileOffset(oid));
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
        for (Object f : ObjectTable.scrafTable.values()) {
            ((ObjectTable.SharedCachedRandomAccessFile) f).close();
        }
        ObjectTable.scrafTable.clear();
    }
}
