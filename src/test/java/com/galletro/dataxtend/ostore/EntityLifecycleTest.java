/*
 * Runs entities through creation, lookup, change and removal in a database on the server back end,
 * and checks the callbacks and change reports these produce. Person wires its persistence
 * callbacks to EntityHelper. Both its @Pre hooks and the Recorder synchronization manager append
 * to the shared calls list, which is cleared before each step and compared as a set, so the order
 * of hooks and reports is not asserted. Entities are created and looked up inside open
 * transactions, and the session each test opens is closed after it.
 */
package com.galletro.dataxtend.ostore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galletro.dataxtend.ostore.imp.ChangedFlags;
import com.galletro.dataxtend.ostore.imp.SessionManager;
import com.zenvenix.AbortException;
import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.imp.dbms.sp.ServerBackEndTest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Entities in their extent, in a database on the server back end (the stand-in of the server). */
public class EntityLifecycleTest
{
    /**
     * Static and shared because Person's hooks and Recorder both append to it, and Recorder is
     * created from its class name rather than by the test.
     */
    static final List<String> calls = new ArrayList<String>();

    /**
     * An entity as the entity enhancer writes it: city is a required attribute, its setter marks
     * the change, and the hooks hand over to EntityHelper.
     */
    @Entity
    public static class Person extends Persistent implements IPersistentEntity
    {
        @Id String name;
        String city;
        /**
         * One bit per attribute. setCity sets bit 1, dxGetNextChange reports it and
         * dxResetChangedFlags clears it, and Recorder prints it as 1=Paris.
         */
        private transient ChangedFlags changed = new ChangedFlags();
        /**
         * Replaced dependents waiting to be destroyed, null while none are queued; EntityHelper
         * reaches it through dxGetDestroyQueue and dxSetDestroyQueue.
         */
        private transient Vector destroyQueue;

        public Person(String name, String city, Database db)
        {
            this.name = name;
            this.city = city;
            // The new Person joins db's extent inside the caller's transaction. That is why the
            // first test sees it after commit and the second finds nothing after abort.
            EntityHelper.addToExtent(db, this);
        }
        /**
         * Leaves name and city null; initializeContents fills them from the stored object.
         */
        public Person(ClassInfo ci) { }

        /**
         * Fetches first so that an object not yet read gets its stored name. hashCode goes through
         * this too, so hashing loads the object.
         */
        public String dxGetPrimaryKeyForIndex() { Persistent.fetch(this); return name; }
        public int hashCode() { return dxGetPrimaryKeyForIndex().hashCode(); }
        /**
         * Persistent.dirty is called before the write so the change belongs to the transaction.
         * Bit 1 is city, matching index 1 in dxGetAttribute.
         */
        public void setCity(String city) { Persistent.dirty(this); this.city = city; changed.setBit(1); }

        @PrePersist void persisting() { calls.add("persist " + dxGetPrimaryKey()); }
        @PreUpdate void updating() { calls.add("update " + dxGetPrimaryKey()); }
        @PreRemove void removing() { calls.add("remove " + dxGetPrimaryKey()); }

        public Object dxGetPrimaryKey() { return dxGetPrimaryKeyForIndex(); }
        public int dxGetNumberOfAttributes() { return 2; }
        /**
         * Index 0 is name and any other index is city, which covers the two attributes that
         * dxGetNumberOfAttributes reports.
         */
        public Object dxGetAttribute(int field) { Persistent.fetch(this); return field == 0 ? name : city; }
        public void dxSetAttribute(int field, Object value) { setCity((String) value); }
        public boolean dxIsNullableAttribute(int field) { return false; }
        public boolean dxIsRelationshipAttribute(int field) { return false; }
        public boolean dxHasDependentObjects() { return false; }
        public void dxNewEntity(Object primaryKey, Database objDb) { name = (String) primaryKey; }
        public void dxAddToInverse(int attrNum, IPersistentEntity owning) { }
        public void dxRemoveFromInverse(int attrNum, IPersistentEntity removed) { }
        public void dxPrePersist() { persisting(); }
        public void dxPreUpdate() { updating(); }
        public void dxPreRemove() { removing(); }
        public Object dxBeginReconcile(IEntityChangeInfo updatedInfo) { return null; }
        public void dxEndReconcile(IEntityChangeInfo updatedInfo, Object state) { }
        /**
         * Delegates to ChangedFlags, and since only setCity sets a bit, bit 1 is the only change
         * ever reported.
         */
        public int dxGetNextChange(int from) { return changed.getNextBit(from); }
        public Vector dxGetDestroyQueue() { return destroyQueue; }
        public void dxSetDestroyQueue(Vector q) { destroyQueue = q; }
        public void dxResetChangedFlags() { changed.clearAll(); }
        public void dxCascadeRemove(Set<IPersistentEntity> cycleKiller) { }
        public void dxFindTargetEntities(IEntitySorter s) { }
        public void dxDestroyDependents() { }

        /**
         * Each persistence callback hands this entity to EntityHelper; preFlushContents also
         * passes its object reference.
         */
        public void postPersisted() { EntityHelper.postPersisted(this); }
        public void preFlushContents() { EntityHelper.preFlushContents(this, ODIgetRef()); }
        public void preDestroyPersistent(DestroyOptions options) { EntityHelper.beforeDestroyed(this); }
        public void initializeContents(GenericObject g)
        {
            // Stored field numbers start at 1, with 1 for name and 2 for city, the same numbering
            // flushContents writes.
            ClassInfo ci = ClassInfo.get(Person.class);
            name = g.getStringField(1, ci);
            city = g.getStringField(2, ci);
        }
        public void flushContents(GenericObject g)
        {
            // A null city throws IllegalNullAttributeException before anything is written; the
            // commit of cid receives it wrapped in an AbortException.
            if (city == null)
                EntityHelper.reportNullRequiredAttribute(this, "city");
            ClassInfo ci = ClassInfo.get(Person.class);
            g.setStringField(1, name, ci);
            g.setStringField(2, city, ci);
            // Called last and with Person.class, the nearest entity class, so queued dependents
            // are drained only after the fields are stored.
            EntityHelper.finishFlushContents(this, Person.class);
        }
        public void clearContents() { name = null; city = null; }
    }

    /** Records the changes that the session manager reports, with the changed attributes. */
    public static class Recorder extends com.galletro.dataxtend.ostore.imp.SynchronizationManager
    {
        /**
         * scanChangedEntity hands the changes to captureChange. As the expected strings show,
         * CREATE reports every attribute, UPDATE only the changed ones, and DELETE none.
         */
        public void onChangedEntity(IPersistentEntity e, SessionManager.CRUD crud) { scanChangedEntity(e, crud); }
        protected void captureChange(IPersistentEntity e, SessionManager.CRUD crud, int n, short[] ids, Object[] values)
        {
            // Builds for example "UPDATE bob 1=Paris" from the CRUD name, the key and then n
            // id=value pairs; entries of ids and values past n are ignored.
            StringBuilder change = new StringBuilder(crud + " " + e.dxGetPrimaryKey());
            for (int i = 0; i < n; i++)
                change.append(" ").append(ids[i]).append("=").append(values[i]);
            calls.add(change.toString());
        }
    }

    private Session session;

    @After
    public void terminate()
    {
        ServerBackEndTest.close(session);
    }

    /**
     * The set removes duplicates, so comparing its size with extent.size() shows that the
     * iteration yields each key once and agrees with the count.
     */
    private static Set<String> names(EntityExtent<Person> extent)
    {
        Set<String> names = new TreeSet<String>();
        for (Person p : extent)
            names.add(p.dxGetPrimaryKeyForIndex());
        assertEquals(extent.size(), names.size());
        return names;
    }

    @Test
    public void entitiesAreAddedFoundChangedAndRemoved()
    {
        session = ServerBackEndTest.open();
        Database db = Database.create("/sp/entities", Database.allRead | Database.allWrite);
        Properties props = new Properties();
        // The manager is named by class in Properties, so SynchronizationManager.create makes a
        // Recorder for db.
        props.setProperty(SynchronizationManager.syncMgrPropertyName, Recorder.class.getName());
        SynchronizationManager.create(db, props);
        Transaction tx = Transaction.begin(7);
        new Person("ann", "Oslo", db);
        new Person("bob", "Rome", db);
        tx.commit();
        // For each new Person, commit runs the persist hook, and the recorder reports CREATE with
        // both attributes, 0 the name and 1 the city.
        assertEquals(Set.of("persist ann", "persist bob", "CREATE ann 0=ann 1=Oslo", "CREATE bob 0=bob 1=Rome"), new HashSet<String>(calls));

        calls.clear();
        tx = Transaction.begin(7);
        EntityExtent<Person> extent = EntityExtent.getExtent(db, Person.class);
        assertEquals(Set.of("ann", "bob"), names(extent));
        // getEntity and the extent's get return the same instance for a key, and a key with no
        // entity gives null.
        Person bob = EntityExtent.getEntity(db, Person.class, "bob");
        assertSame(bob, extent.get("bob"));
        assertNull(EntityExtent.getEntity(db, Person.class, "cid"));
        // Only city changes, so the UPDATE report carries just attribute 1.
        bob.setCity("Paris");
        tx.commit();
        assertEquals(Set.of("update bob", "UPDATE bob 1=Paris"), new HashSet<String>(calls));

        calls.clear();
        tx = Transaction.begin(7);
        extent = EntityExtent.getExtent(db, Person.class);
        // ann is gone from the extent at once, within the same transaction and before commit.
        ObjectStore.destroy(EntityExtent.getEntity(db, Person.class, "ann"));
        assertEquals(Set.of("bob"), names(extent));
        tx.commit();
        assertEquals(Set.of("remove ann", "DELETE ann"), new HashSet<String>(calls));

        tx = Transaction.begin(7);
        // cid has a null city, and the failure appears only at commit, where the original
        // exception is the one flushContents raised.
        new Person("cid", null, db);
        try
        {
            tx.commit();
            fail();
        }
        catch (AbortException expected)
        {
            assertEquals(IllegalNullAttributeException.class, expected.getOriginalException().getClass());
            assertEquals(Person.class.getName() + ".city is null.", expected.getOriginalException().getMessage());
        }
        // The next transaction sees only bob: cid was never stored and ann stays removed.
        tx = Transaction.begin(6);
        assertEquals(Set.of("bob"), names(EntityExtent.getExtent(db, Person.class)));
        tx.commit();
    }

    @Test
    public void noEntityIsFoundWhereTheFirstAdditionWasAborted()
    {
        session = ServerBackEndTest.open();
        Database db = Database.create("/sp/entities-aborted", Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(7);
        new Person("ann", "Oslo", db);
        // Nothing from the aborted transaction survives, so the lookup in the next transaction
        // returns null for ann.
        tx.abort();
        tx = Transaction.begin(6);
        assertNull(EntityExtent.getEntity(db, Person.class, "ann"));
        tx.commit();
    }
}
