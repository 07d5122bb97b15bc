/*
 * Stores an embedded object into the bytes of its enclosing GenericObject and reads it back,
 * without a session. ObjectManager and TwoTypes instances are made without running constructors,
 * and the test fills in the object manager's object access, schema manager, reference factory and
 * image pool. setEmbeddedClassField writes the embedded object's fields through a pooled image
 * into the enclosing rep, at the offset its mapping table gives. getEmbeddedClassField copies them
 * back into a fresh object.
 */
package com.zenvenix.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;
import com.zenvenix.imp.dbms.ObjectAccess24ByteObjRefFormat;

/**
 * An embedded object stored into and read from its enclosing GenericObject through a pooled image.
 * No session: the ObjectManager is a bare instance with a schema manager that knows two types.
 */
public class GenericObjectEmbeddedTest {

    static final ClassInfo EMB_CI = new ClassInfo() {
        public IPersistent create() { return null; }
        public Class getClassDescriptor() { return Emb.class; }
        public com.zenvenix.Field[] getFields() { return null; }
    };

    /**
     * a is field 1 and b is field 2, both read and written through EMB_CI.
     */
    public static class Emb implements IPersistent {
        int a, b;
        public ObjectReference ODIgetRef() { return null; }
        public void ODIsetRef(ObjectReference ref) { }
        public byte ODIgetState() { return 0; }
        public void ODIsetState(byte state) { }
        public void initializeContents(com.zenvenix.GenericObject g) { a = g.getIntField(1, EMB_CI); b = g.getIntField(2, EMB_CI); }
        public void flushContents(com.zenvenix.GenericObject g) { g.setIntField(1, a, EMB_CI); g.setIntField(2, b, EMB_CI); }
        public void clearContents() { }
    }

    /** The embedded type (500) takes 8 bytes; any other type 40, with field 1 at offset 30. */
    public static class TwoTypes extends SchemaManager {
        protected int serverGetAVTypeCode(int tc) { return tc; }
        protected String serverGetGTSClassName(int tc) { return null; }
        protected boolean serverIsEnumType(int tc) { return false; }
        protected int serverAddClass(String s) { return 0; }
        protected int[] serverGetMappingTable(int tc) { return null; }
        protected int[] getReferenceMap(int tc) { return null; }
        protected void commitTransaction() { }
        /**
         * Every object gets type 500, so an Emb is laid out with the 500 table.
         */
        public int getAFTypeCode(Object o) { return 500; }
        public int linearRepSize(int tc, int n) { return tc == 500 ? 8 : 40; }
        /**
         * The first entry is the size and the rest are field offsets, so Emb's two ints sit at 0
         * and 4.
         */
        public int[] getMappingTable(int tc) { return tc == 500 ? new int[] {8, 0, 4} : new int[] {40, 30}; }
        public boolean hasIndexableFields(int tc) { return false; }
    }

    private static Object allocate(String className) throws Exception {
        // sun.misc.Unsafe.allocateInstance creates an object without calling any constructor, so
        // every field starts at its default.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Class.forName(className));
    }

    private static GenericObject image(ObjectManager om) {
        // An image whose fetch and server calls do nothing, so no server is contacted.
        return new GenericObject(om) {
            public void fetch() { }
            protected void serverStore(int flags) { }
            protected void serverCreateFullObject(int flags) { }
            public int serverStorageSize() { return 0; }
        };
    }

    @Test
    public void embeddedObjectCopiesOnlyItsOwnBytesWhenThePooledImageIsLarger() throws Exception {
        ObjectManager om = (ObjectManager) allocate(ObjectManager.class.getName());
        om.objectAccess = (ObjectAccess) allocate(ObjectAccess24ByteObjRefFormat.class.getName());
        om.schemaManager = (SchemaManager) allocate(TwoTypes.class.getName());
        om.objRefFactory = new NonWeakReferenceFactory(om);
        om.theGOPool = new Pool(aux -> image(om));
        // Taking an image and returning it leaves one in the pool, requested with 200, larger than
        // the 8 bytes of type 500; the store below has to copy only its own bytes from it.
        om.theGOPool.ret(om.theGOPool.get(om, 200, false));

        final com.zenvenix.Field[] fields = {new ClassField("e", Emb.class.getName(), false).makeEmbedded()};
        ClassInfo ci = new ClassInfo() {
            public IPersistent create() { return null; }
            public Class getClassDescriptor() { return null; }
            public com.zenvenix.Field[] getFields() { return fields; }
        };
        GenericObject top = image(om);
        top.rep = new byte[40];
        // Any type code but 500 gives the table {40, 30}, so field 1 is at offset 30 of the
        // 40-byte rep.
        top.mappingTable = om.schemaManager.getMappingTable(600);
        top.objRef = om.objRefFactory.createMutating();
        Emb e = new Emb();
        e.a = 0x11223344;
        e.b = -2;
        top.setEmbeddedClassField(1, e, ci);
        // a = 0x11223344 is written big-endian at offsets 30 to 33, and b = -2 is written as FF FF
        // FF FE at 34 to 37, which read as the signed bytes -1, -1, -1, -2.
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, -1, -1, -1, -2}, Arrays.copyOfRange(top.rep, 30, 38));

        Emb back = new Emb();
        top.getEmbeddedClassField(1, ci, back);
        assertEquals(0x11223344, back.a);
        assertEquals(-2, back.b);
    }
}
