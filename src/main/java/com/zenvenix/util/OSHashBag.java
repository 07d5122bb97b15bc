package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
    A Integer is used as each value.
*/
public class OSHashBag<E> implements IPersistent, IPersistentHooks, Cloneable,
                                     Collection<E>, FastContains, Serializable {

    static final long serialVersionUID = 10023393468598342L;

    private static final ClassInfo OSHBI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashBag")); 
    /**
     * Identity hash taken once at construction and persisted, so hashCode stays the same across
     * sessions and does not follow the contents.
     */
    private int OSITheHashCode;
    /**
     * Maps each distinct element to an Integer count of its occurrences. A count is never 0,
     * because remove drops the entry instead of storing 0, so an element with no entry has count
     * 0.
     */
    private OSDictionary dict;
    /**
     * Bumped on structural changes; iterators compare it against their saved copy to detect
     * modification while iterating.
     */
    private int modificationTick;
    /**
     * Sum of all counts in dict, kept so size() needs no walk. For example, adding "a" twice and
     * "b" once gives counts {a=2, b=1} and cardinality 3.
     */
    private int cardinality;

    /**
     * Field numbers 1 to 4 must stay in step with flushContents and with the order of the
     * persistent fields.
     */
    public void initializeContents(GenericObject object) {
	OSITheHashCode = object.getIntField(1, OSHBI);
	dict = (OSDictionary) object.getClassField(2, OSHBI);
	modificationTick = object.getIntField(3, OSHBI);
	cardinality = object.getIntField(4, OSHBI);
    }
    public void flushContents(GenericObject object) {
	object.setIntField(1, OSITheHashCode, OSHBI);
	object.setClassField(2, dict, OSHBI);
	object.setIntField(3, modificationTick, OSHBI);
	object.setIntField(4, cardinality, OSHBI);
    }
    public void clearContents() {
	OSITheHashCode = 0;
	dict = null;
	modificationTick = 0;
	cardinality = 0;
    }
    public void postInitializeContents() {}
    public void preFlushContents() {}
    public void preClearContents() {}
    public void postPersisted() {}

    /**
     * Destroying the bag also destroys its dictionary. The fetch comes first so dict holds the
     * stored reference.
     */
    public void preDestroyPersistent(DestroyOptions options) {
	ObjectStore.fetch(this);
	// Chain the destroy()
    	ObjectStore.destroy(dict, options);
    }

    public final ObjectReference ODIgetRef() { return ref; }
    public final void ODIsetRef(ObjectReference ref) { this.ref = ref; }
    public final byte ODIgetState() { return objectState; }
    public final void ODIsetState(byte state) { objectState = state; }
    private transient ObjectReference ref;
    public transient byte objectState;

    public OSHashBag(ClassInfo info) {}

    /**
     * Cardinality is rebuilt from the surviving counts because clearDestroyed may drop entries.
     * For example, counts {a=2, b=1} with b dropped give 2.
     */
    public void clearDestroyed() {
	ObjectStore.dirty(this);
	dict.clearDestroyed();
	modificationTick++;
 	cardinality = 0;
 	Iterator i = dict.elementsIterator();
 	while (i.hasNext()) {
 	    cardinality += ((Integer)i.next()).intValue();
 	}
    }


    public OSHashBag() {
    	// Object's identity hash, so two new empty bags get different hash codes.
    	OSITheHashCode = super.hashCode();
    	dict = new OSHashtable();
    	modificationTick = 0;
	cardinality = 0;
    }

    /**
     *  Constructs an empty bag with the specified initial capacity.
     *  @param  initialCapacity  number of initial buckets in internal hashtable.
     */
    public OSHashBag(int initialCapacity) {
    	OSITheHashCode = super.hashCode();
    	dict = new OSHashtable(initialCapacity);
    	modificationTick = 0;
	cardinality = 0;
    }

    /**
     *  Returns the number of times an object appears in the bag.
     *  @param  object  the object to check for repeats.
     *  @return count of the specified object.
     */
    public int duplicateCount(Object object) {
	ObjectStore.fetch(this);
	Object value = dict.get(object);
	return (value == null) ? 0 : ((Integer)value).intValue();
    }

    /**
     *  Returns the total number of elements in the bag.  This includes
     *  duplicates and differs from the number of elements in the
     *  underlying hash entries.
     */
    public int size() {
	ObjectStore.fetch(this);
	return cardinality;
    }

    /**
     *  Returns true if this bag is empty.
     */
    public boolean isEmpty() {
	ObjectStore.fetch(this);
	return cardinality == 0;
    }

    /**
     *  Returns true if this bag contains the specified element.
     *  @param  object  the object to be tested for containment.
     */
    public boolean contains(Object object) {
	ObjectStore.fetch(this);
	return dict.containsKey(object);
    }

    /**
     *  Returns an iterator for this bag.
     */
    public Iterator<E> iterator() {
	return new OSHashBagIterator<E>(this);
    }

    /**
     *  Returns a transient array containing all of the elements
     *  in this bag.
     *  @return  array containing the elements of this bag.
     */
    public Object[] toArray() {
	Object theArray[] = new Object[size()];
	Iterator iter = iterator();
	int i = 0;
	while (iter.hasNext()) {
	    theArray[i++] = iter.next();
	}
	return theArray;
    }


    public <T> T[] toArray(T[] type) {
	int size = size();
	// A caller's array is reused when it is large enough; otherwise a new array of the same
	// component type is made.
	T[] result = (type.length >= size) ? type :
	    (T[])Array.newInstance(type.getClass().getComponentType(), size);
	Iterator iter = iterator();
	for (int i = 0; i < size; i++) {
	    result[i] = (T)iter.next();
	}

	// As the Collection contract asks, the slot just after the last element is set to null when
	// the array is longer than the bag.
	if (result.length > size) {
	    result[size] = null;  // sloppy, but this is what the spec wants...
	}
	return result;
    }

    /**
     *  Adds a new element to this bag.
     */
    public boolean add(E object) {
    	ObjectStore.dirty(this);
    	if (object == null) {
    	    Utilities.throwNullArgumentException("OSHashBag", "add", "o");
    	}
		// The first occurrence stores 1, and each later one replaces the count with count + 1, so
		// 2 becomes 3.
		Object value = dict.get(object);
		if (value == null) {
		    dict.put(object, new Integer(1));
		}
		else {
		    dict.put(object, new Integer(((Integer)value).intValue() + 1));
		}
	    cardinality++;
	    modificationTick++;
	return true;
    }

    /**
     *  Removes the specified element from this bag.
     *  Removes only one occurrence, if the object's count is > 1.
     *  @return  true if the specified element was contained in this bag.
     */
    public boolean remove(Object object) {
	// Fetch is enough for the lookup; the bag is dirtied only once an occurrence is actually
	// found.
	ObjectStore.fetch(this);
	Object value = dict.get(object);
	if (value == null) {
	    return false;
	}
	ObjectStore.dirty(this);
	int i = ((Integer)value).intValue();
	// The last occurrence removes the key, so contains() stays true exactly while the count is at
	// least 1.
	if (i == 1) {
	    dict.remove(object);
	}
	else {
	    dict.put(object, new Integer(i - 1));
	}
	cardinality--;
	modificationTick++;
	return true;
    }


    /**
     *  Returns true if this bag contains all the elements in the
     *  specified collection.
     *  @param  collection  collection of elements to be checked.
     */
    public boolean containsAll(Collection<?> collection) {
	Iterator collnIter = collection.iterator();
	while (collnIter.hasNext()) {
	    if (!contains(collnIter.next())) {
		return false;
	    }
	}
	return true;
    }

    public boolean addAll(Collection<? extends E> collection) {
	if (collection.isEmpty()) { // avoid dirtying if no change
	    return false;
	}
	boolean retval = false;
	Iterator i = collection.iterator();
	while (i.hasNext()) {
		Object o = i.next();
	    // Every element is added, duplicates included, as add does. For example, [a, a, b] into
	    // an empty bag gives a=2, b=1.
		retval = add((E) o);
	}
	return retval;
    }

    /**
     *  Removes all of this bag's elements that are also contained in
     *  the specified collection.  Returns true if this bag changed
     *  as a result of the call.
     *  @param	 collection	  the collection containing elements to remove.
     */
    public boolean removeAll(Collection<?> collection) {
	if (collection.isEmpty()) { // avoid dirtying if no change
	    return false;
	}
	ObjectStore.fetch(this);
	boolean retval = false;
	Iterator iter = collection.iterator();
	while (iter.hasNext()) {
	    // Drops every occurrence of each element and subtracts its whole count. For example, count
	    // 3 lowers size by 3.
	    Object removeFromKey = dict.remove(iter.next());
	    if (removeFromKey != null) {
	    	cardinality -= ((Integer)removeFromKey).intValue();
		retval = true;
	    }
	}
	// Dirty only when something was removed, so a call that removes nothing leaves the object
	// unmodified.
	if (retval) {
	    ObjectStore.dirty(this);
	    modificationTick++;
	}
	return retval;
    }

    /**
     *  Removes all of this bag's elements that are not also
     *  contained in the specified collection.  Returns true if this
     *  bag changed as a result of the call.
     *  @param	 collection	  the collection containing elements to retain.
     */
    public boolean retainAll(Collection<?> collection) {
	ObjectStore.fetch(this);
	boolean retval = false;
	// Removal goes through the bag iterator, one occurrence at a time, so the iterator resyncs its
	// tick after each remove.
	Iterator iter = iterator();
	while (iter.hasNext()) {
	    if (!collection.contains(iter.next())) {
		retval = true;
		// by using the returned iterator, the iterator won't
		// get confused [and we don't have to track the removeFromKey in the hash]
		iter.remove();
	    }
	}
	return retval;
    }

    /**
     *  Removes all of the elements from this bag.
     */
    public void clear() {
	ObjectStore.dirty(this);
	dict.clear();
	cardinality = 0;
	modificationTick++;
    }

    /**
     * Without a session, fetch throws. Setting the com.zenvenix.debugHashCodes system property returns
     * the in-memory value instead.
     */
    public int hashCode() {
	try {
	    ObjectStore.fetch(this);
	}
	catch (NoSessionException e) {
	    if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
		throw e;
	    }
	}
	return OSITheHashCode;
    }

    /**
     * Fetch so the persisted tick is read before iterators compare against it.
     */
    int getTick() {
	ObjectStore.fetch(this);
	return modificationTick;
    }

    Iterator<E> keyIterator() {
        ObjectStore.fetch(this);
        return dict.keysIterator();
    }
}
