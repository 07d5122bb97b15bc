package com.galletro.dataxtend.ostore;

/**
 * An object implementing this interface will be passed to your entity's
 * dxBeginReconcile() method, and describes the changes being reconciled.
 */
public interface IEntityChangeInfo
{
    /**
     * Returns true if the entity is being added to the 
     * source database during this reconcile.
     */
    boolean isNew(); 
    
    /**
     * Returns true if the entity is being removed from the
     * source database during this reconcile.
     */
    boolean isRemoved();
    
    /**
     * Returns true if the named attribute has been changed.
     */
    boolean wasAttributeChanged(String attrName);
}
