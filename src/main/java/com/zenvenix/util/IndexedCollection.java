/*
 * Extends Collection with indexes chosen by class and field name: callers add, query, fetch and
 * drop them, and list every index as an IndexDescriptorSet.
 */
package com.zenvenix.util;

import com.zenvenix.Placement;

import java.util.Collection;

 /**
  * An IndexedCollection represents a group of Java objects which may
  * be indexed with respect to their fields.
  * 
 */
public interface IndexedCollection<E> extends Collection<E> {
    
    public void addIndex(Class theClass, String fieldname);
    public void addIndex(Class theClass, String fieldname, boolean ordered, boolean duplicates);
    public void addIndex(Class theClass, String fieldname, boolean ordered, boolean duplicates, Placement placement);
    public boolean dropIndex(Class theClass, String fieldname);
    public boolean hasIndex(Class theClass, String fieldname, boolean ordered);
    public IndexMap getIndex(Class theClass, String fieldname, boolean ordered);
    public IndexMap getSuperIndex(Class theClass, String fieldname, boolean ordered);
    public IndexDescriptorSet getIndexes();
    
    /**
     * These calls keep indexes in step with member objects; updateIndex receives both the old and
     * the new key of the changed field.
     */
    public void removeFromIndex(Object persistent);
    public void removeFromIndex(Class theClass, String fieldName, Object persistent);
    public void addToIndex(Object persistent);
    public void addToIndex(Class theClass, String fieldName, Object persistent);
    public void updateIndex(Class theClass, String fieldName, Object oldKey, Object newKey, Object persistent);   
}
