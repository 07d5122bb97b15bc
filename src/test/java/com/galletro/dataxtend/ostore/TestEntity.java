/*
 * Every hook apart from the target, attribute-setting and destroy-queue ones returns a constant or
 * does nothing, so a test sees only what the code under test asks of the entity. The primary key
 * is fixed at construction and doubles as the toString text, which lets sorter results be checked
 * as plain key lists.
 */
package com.galletro.dataxtend.ostore;

import com.zenvenix.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A transient entity for the tests: it reports its targets to a sorter, keeps
 * its destroy queue and records the last attribute set on it.
 */
@Entity
public class TestEntity implements IPersistentEntity
{
    public final Object pk;
    public final List<IPersistentEntity> targets = new ArrayList<IPersistentEntity>();
    /**
     * -1 means no attribute has been set yet. DXDateTest checks for this value to show that a
     * transient date never called dxSetAttribute on its parent.
     */
    public int lastSetField = -1;
    public Object lastSetValue;
    private Vector destroyQueue;

    public TestEntity(Object pk)
    {
        this.pk = pk;
    }

    public Object dxGetPrimaryKey() { return pk; }
    /**
     * Reports zero attributes, so code that walks attributes by index has nothing to visit.
     */
    public int dxGetNumberOfAttributes() { return 0; }
    public Object dxGetAttribute(int field) { return null; }
    public void dxSetAttribute(int field, Object value) { lastSetField = field; lastSetValue = value; }
    public boolean dxIsNullableAttribute(int field) { return true; }
    public boolean dxIsRelationshipAttribute(int field) { return false; }
    public boolean dxHasDependentObjects() { return false; }
    public void dxNewEntity(Object primaryKey, Database objDb) { }
    public void dxAddToInverse(int attrNum, IPersistentEntity owning) { }
    public void dxRemoveFromInverse(int attrNum, IPersistentEntity removed) { }
    public void dxPrePersist() { }
    public void dxPreUpdate() { }
    public void dxPreRemove() { }
    public Object dxBeginReconcile(IEntityChangeInfo updatedInfo) { return null; }
    public void dxEndReconcile(IEntityChangeInfo updatedInfo, Object state) { }
    public int dxGetNextChange(int changeFlags) { return -1; }
    public Vector dxGetDestroyQueue() { return destroyQueue; }
    public void dxSetDestroyQueue(Vector q) { destroyQueue = q; }
    public void dxResetChangedFlags() { }
    public void dxCascadeRemove(Set<IPersistentEntity> cycleKiller) { }
    public void dxDestroyDependents() { }

    /**
     * Hands each target to the sorter in list order, including null entries and entities the
     * sorter was not built with. EntitySorterTest expects the sorter to ignore those.
     */
    public void dxFindTargetEntities(IEntitySorter s)
    {
        for (IPersistentEntity t : targets)
            s.targetEntity(t);
    }

    public String toString()
    {
        // String.valueOf makes a null key print as "null" instead of throwing.
        return String.valueOf(pk);
    }
}
