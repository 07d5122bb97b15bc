/*
 * Exercises EntityHelper's handling of an entity's dependent objects and its error reports, with
 * TestEntity as the owning entity. Replaced dependents are queued for destruction, and the queue
 * is drained only when the flush is finished for the nearest entity class. Existing copies are
 * overwritten in place when the new value fits, and are queued otherwise. A persistent collection
 * is refused as a one-to-many field, and a null required attribute is reported by class and name.
 */
package com.galletro.dataxtend.ostore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;
import com.zenvenix.imp.GenericObject;
import com.zenvenix.imp.ObjectReference;
import com.galletro.dataxtend.ostore.imp.DXSet;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EntityHelperTest
{
    /** Not annotated: @Entity is not inherited, so TestEntity is its nearest entity class. */
    static class SubEntity extends TestEntity
    {
        SubEntity(Object pk) { super(pk); }
    }

    /** A generic object that is not backed by any database. */
    static class UnstoredGenericObject extends GenericObject
    {
        UnstoredGenericObject() { super(null); }
        public void fetch() { }
        protected void serverStore(int flags) { }
        protected void serverCreateFullObject(int flags) { }
        public int serverStorageSize() { return 0; }
    }

    @Test
    public void onlyTheNearestEntityClassDrainsTheDestroyQueue()
    {
        SubEntity owning = new SubEntity("s");
        Object old = new Object();
        // Replacing an object by itself queues nothing, so the queue stays null rather than
        // becoming an empty Vector.
        EntityHelper.replaceDependentObject(owning, old, old);
        assertNull(owning.dxGetDestroyQueue());
        // A real replacement creates the queue and adds the old object to it.
        EntityHelper.replaceDependentObject(owning, new Object(), old);
        assertEquals(List.of(old), owning.dxGetDestroyQueue());

        // With SubEntity.class the queue is left alone, since SubEntity is not the nearest entity
        // class. With TestEntity.class it is drained and set back to null.
        EntityHelper.finishFlushContents(owning, SubEntity.class);
        assertEquals(1, owning.dxGetDestroyQueue().size());
        EntityHelper.finishFlushContents(owning, TestEntity.class);
        assertNull(owning.dxGetDestroyQueue());
    }

    @Test
    public void dependentCopiesAreReusedWhenTheyFitAndQueuedOtherwise()
    {
        TestEntity owning = new TestEntity("o");
        byte[] copy = { 1, 2 };
        // The arrays have the same length, so the new bytes are copied into copy, copy itself is
        // returned, and nothing is queued.
        assertSame(copy, EntityHelper.reconcileDependentObject(owning, new byte[] { 3, 4 }, copy));
        assertArrayEquals(new byte[] { 3, 4 }, copy);
        Date dateCopy = new Date(1);
        // A Date copy takes the new time, 9, in place and is returned.
        assertSame(dateCopy, EntityHelper.reconcileDependentObject(owning, new Date(9), dateCopy));
        assertEquals(9, dateCopy.getTime());
        assertNull(owning.dxGetDestroyQueue());

        byte[] longer = { 5, 6, 7 };
        // The three-byte array does not fit the two-byte copy, so longer itself is returned and
        // copy is queued. A null Date then returns null and queues dateCopy, which gives the queue
        // order copy, dateCopy.
        assertSame(longer, EntityHelper.reconcileDependentObject(owning, longer, copy));
        assertNull(EntityHelper.reconcileDependentObject(owning, (Date) null, dateCopy));
        assertEquals(List.of(copy, dateCopy), owning.dxGetDestroyQueue());
    }

    @Test
    public void sharingAPersistentCollectionAndNullRequiredAttributesAreRejected()
    {
        ClassInfo ci = new ClassInfo() {
            public IPersistent create() { return null; }
            public Class getClassDescriptor() { return TestEntity.class; }
            // The only field is items, of class DXSet. Field number 1 in the call below refers to
            // it, which is why the message names items.
            public Field[] getFields() { return new Field[] { Field.createClass("items", DXSet.class.getName()) }; }
        };
        // a reference with no flags set marks the set as persistent
        DXSet<Object> shared = new DXSet<Object>();
        // Returning 0 for short-returning methods keeps the proxy from unboxing null into a
        // primitive.
        shared.ODIsetRef((ObjectReference) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ObjectReference.class },
                (proxy, method, args) -> method.getReturnType() == short.class ? (short) 0 : null));
        try
        {
            // The set already carries a reference, so attaching it to the new entity k is refused.
            // The message names the field, the entity class and the key in braces.
            EntityHelper.setOneToManyRelationshipField(new UnstoredGenericObject(), 1, shared, ci, DXSet.class, new TestEntity("k"));
            fail();
        }
        catch (DependentObjectSharingException ex)
        {
            assertEquals("Attribute items of entity " + TestEntity.class.getName() + "{k} references an object that is already persistent and not owned by this Entity", ex.getMessage());
        }
        try
        {
            // The call throws instead of returning, so reaching fail() would mean no exception was
            // raised.
            EntityHelper.reportNullRequiredAttribute(new TestEntity("k"), "name");
            fail();
        }
        catch (IllegalNullAttributeException ex)
        {
            assertEquals(TestEntity.class.getName() + ".name is null.", ex.getMessage());
        }
    }
}
