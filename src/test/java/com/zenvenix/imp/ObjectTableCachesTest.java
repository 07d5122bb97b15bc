/*
 * Checks the weak caches and the string pool on references made by ref. A bare ObjectManager is
 * built without a constructor, and two clusters come from the implementing Cluster class's private
 * constructor. WeakValueCache finds an object by the cluster and location of a key reference.
 * WeakKeyCache finds a reference by the identity of its object. PersistentStringPool maps a string
 * to a reference per cluster and keeps at most its size.
 */
package com.zenvenix.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The object table's weak caches and the string pool, on references made by the real reference
 * factory. No session is opened: the ObjectManager is a bare instance holding only its factory
 * (one without the session check that other factories make when assertions are on).
 */
public class ObjectTableCachesTest {

    private ObjectManager om;
    private com.zenvenix.Cluster cluster1;
    private com.zenvenix.Cluster cluster2;

    /**
     * Each test gets fresh instances; the two clusters share om and a null segment and differ only
     * as distinct cluster keys.
     */
    @Before
    public void setUp() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        om = (ObjectManager) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, ObjectManager.class);
        om.objRefFactory = ObjectReferenceFactory.createFactory(om, MSWeakReferenceFactory.class);
        Constructor<?> c = Class.forName("com.zenvenix.imp.pro.Cluster")
                .getDeclaredConstructor(Class.forName("com.zenvenix.imp.pro.Segment"), ObjectManager.class);
        c.setAccessible(true);
        cluster1 = (com.zenvenix.Cluster) c.newInstance(null, om);
        cluster2 = (com.zenvenix.Cluster) c.newInstance(null, om);
    }

    private HashBucket ref(Object obj, com.zenvenix.Cluster cluster, int location) {
        // Every reference gets type code 200 and count 0; only the object, cluster and location
        // differ.
        return (HashBucket) om.objRefFactory.create(obj, cluster, location, 200, 0);
    }

    @Test
    public void valueCacheFindsObjectsByEqualReferences() {
        WeakValueCache cache = new WeakValueCache(om, 3);
        Object[] objects = new Object[100];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new Object();
            cache.put(ref(objects[i], cluster1, i * 8));
        }
        // A key with no object at location 40 in cluster1 finds objects[5], which was put at 5 * 8
        // = 40: lookup goes by cluster and location, not by object.
        HashBucket key = ref(null, cluster1, 40);
        assertSame(objects[5], cache.get(key));
        cache.remove(cache.findBucket(key));
        assertNull(cache.get(key));
        // Every entry was put in cluster1, so the same kind of lookup in cluster2 finds nothing.
        assertNull(cache.get(ref(null, cluster2, 48)));
        // 100 entries went in and one was removed.
        assertEquals(99, cache.size());
    }

    @Test
    public void cachedObjectsOutliveACollection() throws Exception {
        WeakValueCache cache = new WeakValueCache(om, 3);
        HashBucket cached = ref(new Object(), cluster1, 8);
        HashBucket readable = ref(new Object(), cluster1, 16);
        cache.put(cached);
        cache.makeCached(cached);
        cache.put(readable);
        cache.makeReadable(readable);
        // Collects up to 20 times until the readable entry's object is cleared; the cached entry
        // must still be there afterwards.
        for (int i = 0; i < 20 && readable.getElement() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNotNull(cache.oldestCachedObject());
    }

    @Test
    public void keyCacheFindsReferencesByObjectIdentity() {
        WeakKeyCache cache = new WeakKeyCache(om, 3);
        String s = new String("text");
        HashBucket r = ref(s, cluster1, 8);
        cache.put(r);
        assertSame(r, cache.get(s));
        // An equal but distinct string is not found, because keys compare by identity.
        assertNull(cache.get(new String("text")));
    }

    @Test
    public void stringPoolReusesReferencesPerCluster() {
        PersistentStringPool pool = new PersistentStringPool(100, om);
        ObjectReference r = (ObjectReference) ref("a", cluster1, 8);
        pool.put("a", r);
        // A string found in one cluster is not returned for another, and both remove and reset
        // clear the entry.
        assertSame(r, pool.find("a", cluster1));
        assertNull(pool.find("a", cluster2));
        assertNull(pool.find("b", cluster1));
        pool.remove("a", r);
        assertNull(pool.find("a", cluster1));
        pool.put("a", r);
        pool.reset();
        assertNull(pool.find("a", cluster1));
    }

    @Test
    public void stringPoolKeepsAtMostItsSize() {
        PersistentStringPool pool = new PersistentStringPool(2, om);
        String[] strings = {"x", "y", "z"};
        for (int i = 0; i < strings.length; i++) {
            pool.put(strings[i], (ObjectReference) ref(strings[i], cluster1, 8 * i));
        }
        int found = 0;
        for (int i = 0; i < strings.length; i++) {
            if (pool.find(strings[i], cluster1) != null) found++;
        }
        // With room for two, putting three strings keeps two of them, and the last one, z at
        // location 8 * 2 = 16, is among them.
        assertEquals(2, found);
        assertEquals(16, pool.find("z", cluster1).getLocation());
    }

    @Test
    public void primitiveAndWrapperTypeCodes() {
        assertEquals(6, Utilities.getPrimitiveOrWrapperTypeCode(int.class));
        assertEquals(107, Utilities.getPrimitiveOrWrapperTypeCode(Integer.class));
        assertEquals(113, Utilities.getPrimitiveOrWrapperTypeCode(Character.class));
        // String is neither a primitive nor a wrapper, so it gives 0; code 112 maps back to
        // Boolean.
        assertEquals(0, Utilities.getPrimitiveOrWrapperTypeCode(String.class));
        assertSame(Boolean.class, Utilities.getWrapperClassDescriptor(112));
    }
}
