package com.galletro.dataxtend.ostore;

import com.zenvenix.Database;

import java.util.Set;
import java.util.Vector;

/**
 * This interface is used to manipulate persistent entity
 * objects as part of the synchronization algorithm.
 */
public interface IPersistentEntity
{
    /**
     * Returns a unique primary key by which the entity is
     * tracked at an application level.
     */
    public Object dxGetPrimaryKey();
    
    /**
     * Attributes are addressed by int field number.
     */
    public int dxGetNumberOfAttributes();
    public Object dxGetAttribute(int field);
    public void dxSetAttribute(int field, Object value);

    public boolean dxIsNullableAttribute(int field);
    public boolean dxIsRelationshipAttribute(int field);
    
    public boolean dxHasDependentObjects();

    /**
     * Used by EntityHelper.createForwardReference to initialize a placeholder entity from its
     * primary key.
     */
    public void dxNewEntity(Object primaryKey, Database objDb);
    
    /**
     * Adds the owning entity to the inverse side of the given relationship attribute.
     */
    public void dxAddToInverse(int attrNum, IPersistentEntity owning);
    
    /**
     * Removes the specified object from its inverse relationship.
     */
    public void dxRemoveFromInverse(int attrNum, IPersistentEntity removed);
    
    /** 
     * Invoked during flush of a newly persistent entity.
     */
    public void dxPrePersist();
    
    /** 
     * Invoked during flush of an entity that is already persistent.
     */
    public void dxPreUpdate();
    
    /**
     * Invoked before the entity and its cascade set are destroyed.
     */
    public void dxPreRemove();
    
    /**
     * This method returns an impl-specific object that
     * can be supplied to dxEndReconcile(), to keep state
     * across the reconcile cycle.
     */
    public Object dxBeginReconcile(IEntityChangeInfo updatedInfo);
    
    /**
     * This method is invoked after an object has been reconciled. 
     */
    public void dxEndReconcile(IEntityChangeInfo updatedInfo, Object state);
    
    /**
     * Retrieves information about an entity change.
     */
    public int dxGetNextChange(int changeFlags);
    
    /**
     * May be null; EntityHelper creates the queue when first needed and resets it to null once it
     * has been drained.
     */
    public Vector dxGetDestroyQueue();
    public void dxSetDestroyQueue(Vector q);
    
    public void dxResetChangedFlags();
    
    /**
     * Adds the entities to be destroyed along with this one to the given set.
     * It is called from EntityHelper.beforeDestroyed().
     */
    public void dxCascadeRemove(Set<IPersistentEntity> cycleKiller);
    
    /**
     * Reports the entities affected by this entity to the given sorter.
     */
    public void dxFindTargetEntities(IEntitySorter s);
    
    /**
     * This method destroys dependent objects on behalf of their owning entity. It is invoked
     * at the end of EntityHelper.beforeDestroyed().
     */
    public void dxDestroyDependents();
}
