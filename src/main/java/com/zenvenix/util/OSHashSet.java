package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.Utilities;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 *  OSHashSet is an unordered java.util.Set.  The collection of elements
 *  is not sorted, and there can be no duplicate elements.
 */
public class OSHashSet<E> extends OSAbstractSet<E> implements IPersistent,
                                                 Cloneable, Set<E>, FastContains, Serializable {

    static final long serialVersionUID = -8988962094197480448L;

    private static final ClassInfo OSHSI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashSet")); 

    /**
     * Each element is stored as both key and value; the dictionary's key set is the set.
     */
    private OSDictionary<E, E> dict;
    /**
     * Bumped only when the set really changes; iterators compare it against their saved copy.
     */
    private int modificationTick;

    public void initializeContents(GenericObject object) {
        dict = (OSDictionary) object.getClassField(1, OSHSI);
	modificationTick = object.getIntField(2, OSHSI);
	
    }

    public void flushContents(GenericObject object) {
        object.setClassField(1, dict, OSHSI);
	object.setIntField(2,modificationTick, OSHSI);
    }

    public void clearContents() {
        dict = null;
	modificationTick = 0;
    }

   /**
    * Destroying the set also destroys its dictionary. The fetch comes first so dict holds the
    * stored reference.
    */
   public void preDestroyPersistent(DestroyOptions options) {
        ObjectStore.fetch(this);
        // Chain the destroy()
    	ObjectStore.destroy(dict, options);
    }

    public OSHashSet(ClassInfo info) {}

    /**
     * The tick is bumped so that iterators opened before destroyed entries were dropped fail on
     * their next call.
     */
    public void clearDestroyed() {
	ObjectStore.dirty(this);
	dict.clearDestroyed();
	modificationTick++;
    }


    /**
     *  Constructs an empty set.
     */
    public OSHashSet() {
    	dict = new OSHashtable<E, E>();
	modificationTick = 0;
    }

    /**
     *  Constructs an empty set with the specified initial capacity.
     *  @param  initialCapacity  number of initial buckets in internal hashtable.
     */
    public OSHashSet(int initialCapacity) {
    	dict = new OSHashtable<E, E>(initialCapacity);
	modificationTick = 0;
    }


    /**
     *  Returns the number of the elements in this set.
     */
    public int size() {
	ObjectStore.fetch(this);
	return dict.size();
    }


    /**
     *  Returns true if this set is empty.
     */
    public boolean isEmpty() {
	ObjectStore.fetch(this);
	return dict.isEmpty();
    }


    /**
     *  Returns true if this set contains the specified element.
     *  @param  obj  the object to be tested for containment.
     */
    public boolean contains(Object obj) {
	// add rejects null, so null is never an element and returns false without a fetch.
	if (obj == null) {
	    return false;
	}
	else {
	    ObjectStore.fetch(this);
	    return dict.containsKey(obj);
	}
    }


    /**
     *  Returns an iterator for this set.
     */
    public Iterator<E> iterator() {
	return new OSHashSetIterator<E>(this);
    }


    /**
     *  Returns a transient array containing all of the elements
     *  in this set.
     *
     *  @return  array containing the elements of this set.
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


    /**
     *  Adds a new element to the set.  If the element was not previously
     *  in this set, then it is added and the method returns true.
     *  If the object was already present in the hash, then it is not added,
     *  and the method returns false.
     */
    public boolean add(E obj) {
	ObjectStore.fetch(this);
        if (obj == null) {
            Utilities.throwNullArgumentException("OSHashSet", "add", "o");
        }
	// put returns the previous value, so null means the element is new. An existing element leaves
	// the set unmarked and the tick unchanged.
	boolean rval = (dict.put(obj, obj) == null);
	if (rval) {
	    ObjectStore.dirty(this);
	    modificationTick++;
	}
	return rval;
    }

    /**
     *  Removes the specified element from this set.
     *  @return  true if the specified element was contained in this set.
     */
    public boolean remove(Object obj) {
	ObjectStore.fetch(this);
	// Dirty and bump only when an element was present; otherwise the set stays unmarked.
	boolean rval = (dict.remove(obj) != null);
	if (rval) {
	    ObjectStore.dirty(this);
	    modificationTick++;
	}
	return rval;
    }

    /**
     *  Removes all of the elements from this set.
     */
    public void clear() {
	// Always dirties and bumps the tick, even on an empty set.
	ObjectStore.dirty(this);
	dict.clear();
	modificationTick++;
    }

    int getTick() {
	ObjectStore.fetch(this);
	return modificationTick;
    }

    Iterator<E> keyIterator() {
    	ObjectStore.fetch(this);
    	return dict.keysIterator();
    }

}
