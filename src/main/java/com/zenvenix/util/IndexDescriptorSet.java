/*
 * Implements Set over a Vector, so contains and remove rely on equals and scan linearly. add turns
 * away duplicates, so the Vector never holds the same descriptor twice. Iterators walk a cloned
 * snapshot but remove through the set itself, which lets retainAll delete while it iterates. The
 * two isSupersetOf methods add a coverage test built on IndexDescriptor.isSupersetOf.
 */
package com.zenvenix.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

 /**
  * A set of IndexDescriptor objects, kept in the order in which they were added.
  * 
  */
public class IndexDescriptorSet implements Cloneable, Set, Serializable {
    
    static final long serialVersionUID = 6886613171296036239L;
    
    private Vector descriptors;

    public IndexDescriptorSet() {
	descriptors = new Vector(5);
    }

    public IndexDescriptorSet(int capacity) {
	descriptors = new Vector(capacity);
    }

    private IndexDescriptorSet(Vector descriptors) {
	this.descriptors = descriptors;
    }
    
    public Object clone(){
	// The copy gets its own Vector, so later adds or removes on one set leave the other alone; the
	// descriptors themselves are shared.
	return new IndexDescriptorSet((Vector)descriptors.clone());
    }

    public int size(){
	return descriptors.size();
    }

    public boolean isEmpty(){
	return descriptors.isEmpty();
    }

    public boolean contains(Object obj){
	return descriptors.contains(obj);
    }

    public Iterator iterator(){
	// The enumeration runs over a copy, so a remove through the iterator skips no element.
	return new IndexDescriptorIterator(((Vector)descriptors.clone()).elements());
    }

    public Object[] toArray(){
	Object[] array = new Object[size()];
	Iterator i = iterator();
	int j=0;
	while(i.hasNext()){
	    array[j++]=i.next();
	}
	return array;
    }

    public Object[] toArray(Object[] array){
	int size = size();
	// A too-short array is replaced by a new one of the same component type and exact size.
	if(array.length<size){
	    array = (Object[])Array.newInstance(array.getClass().getComponentType(),size);
	}
	Iterator i = iterator();
	for(int j=0; j<size; j++){
	    array[j]=i.next();
	}
	// A longer array gets null just after the last element; the slots beyond it keep their old
	// contents.
	if(array.length>size){
	    array[size]=null;
	}
	return array;
    }

    public boolean add(Object o){
	// The cast throws ClassCastException for anything but an IndexDescriptor before the Vector is
	// touched.
	IndexDescriptor desc = (IndexDescriptor)o;
	if(descriptors.contains(o)){
	    return false;
	}
	else {
	    descriptors.addElement(o);
	    return true;
	}
    }

    public boolean remove(Object o){
	return descriptors.removeElement(o);
    }

    public boolean containsAll(Collection c){
	for(Object o : c){
	    if(!contains(o)) {
		return false;
	    }
	}
	return true;
    }

    public boolean addAll(Collection c){
	boolean result = false;
	if(!c.isEmpty()){
	    for(Object o : c){
		// add comes first in the expression, so every element is tried even after result turns
		// true.
		result = add(o)||result;
	    }
	}
	return result;
    }

    public boolean removeAll(Collection c){
	boolean result = false;
	if(!c.isEmpty()){
	    for(Object o : c){
		result = remove(o)||result;
	    }
	}
	return result;
    }

    public boolean retainAll(Collection c){
	boolean result = false;
	Iterator i = iterator();
	while(i.hasNext()){
	    // The iterator's snapshot lets removal happen mid-loop; true means at least one element
	    // was dropped.
	    if(!c.contains(i.next())){
		result = true;
		i.remove();
	    }
	}
	return result;
    }

    public void clear(){
	descriptors.removeAllElements();
    }
	    
    public boolean equals(Object o){
	if(this==o) return true;
	if(!(o instanceof Set)) return false;
	Set c = (Set)o;
	// Because this set holds no duplicates, matching size plus containsAll is enough to prove
	// equality with any Set.
	return c.size()==size() && containsAll(c);
    }

    /**
     * Summing element hash codes gives equal sets the same value, as Set.equals requires.
     */
    public int hashCode(){
	int hashCode = 0;
	for(Object o : this) {
	    hashCode += o.hashCode();
	}
	return hashCode;
    }

    /**
     * Returns true iff for every IndexDescriptor in the argument's IndexDescriptorSet, there is 
     * an IndexDescriptor in this set which is a superset of it.
     */ 
    public boolean isSupersetOf(IndexDescriptorSet other){
	for (IndexDescriptor indexDesc : (Iterable<IndexDescriptor>) other) {
	    if(!isSupersetOf(indexDesc)){
		return false;
	    }
	}
	return true;
    }

    /**
     * Returns true if there is an IndexDescriptor in this IndexDescriptorSet which is a
     * superset of the argument. False otherwise.
     */ 
    public boolean isSupersetOf(IndexDescriptor id) {
	for(IndexDescriptor curr : (Iterable<IndexDescriptor>) this){
	    if(curr.isSupersetOf(id)){
		return true;
	    }
	}
	return false;
    }

    /**
     * current holds the last element returned so remove can delete it from the owning set; it is
     * reset afterwards, so a second remove without next throws IllegalStateException.
     */
    class IndexDescriptorIterator implements Iterator {
	Enumeration enumerator;
	IndexDescriptor current;
	
	IndexDescriptorIterator(Enumeration enumerator){
	    this.enumerator = enumerator;
	    this.current = null;
	}
	
	public boolean hasNext(){
	    return enumerator.hasMoreElements();
	}
	
	public Object next(){
	    current = (IndexDescriptor)enumerator.nextElement();
	    return current;
	}
	
	public void remove(){
	    if(current!=null){
		IndexDescriptorSet.this.remove(current);
		current = null;
	    }
	    else {
		throw new IllegalStateException("no current element to remove in IndexDescriptorIterator.remove");
	    }
	}
    }
}
