package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.imp.Utilities;

import java.util.Map;

/**
 *  OSHashtableEntry.java
 *
 *  Each element of the Hashtable is an OSHashtableEntry, which also
 *  implements Map.Entry{<K,V>}.
 */
public class OSHashtableEntry<K, V> extends Persistent implements Cloneable, Map.Entry<K, V>
{
    // Fields

	Object key;
    Object element;
    OSHashtableEntry<K, V> next;
    int hash;

    // Compiler-generated code to support persistence goes here

    private static final ClassInfo OSHEI = // OSHashtableEntryInstance
        ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtableEntry"));

    /**
     * Reads slots 1 to 4 as key, element, next and hash; these indices must stay in step with
     * flushContents.
     */
    public void initializeContents(GenericObject go) {
        key = go.getClassField(1, OSHEI);
        element = go.getClassField(2, OSHEI);
        next = (OSHashtableEntry) go.getClassField(3, OSHEI);
        hash = go.getIntField(4, OSHEI);
    }

    /**
     * Writes the same four slots that initializeContents reads; reordering either method alone
     * swaps fields on reload.
     */
    public void flushContents(GenericObject go) {
        go.setClassField(1, key, OSHEI);
        go.setClassField(2, element, OSHEI);
        go.setClassField(3, next, OSHEI);
        go.setIntField(4, hash, OSHEI);
    }

    public void clearContents() {
        key = null;
        element = null;
        next = null;
        hash = 0;
    }
    
    @Override
    public synchronized Object clone() throws CloneNotSupportedException {
    	// The fields must be loaded before super.clone copies them. The recursion clones the whole
    	// rest of the chain, so a long chain means deep recursion.
    	fetch(this);
        try {
            OSHashtableEntry cloned = (OSHashtableEntry) super.clone();
			if (next != null) {
				cloned.next = (OSHashtableEntry) next.clone();
			}
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw new FatalInternalException("Attempt to clone OSHashtableEntry failed");
        }
    }

    // constructor used by the persistence layer; leaves all fields unset
    public OSHashtableEntry(ClassInfo cl) {}

    /** Constructor, initializes all fields. */
    OSHashtableEntry(Object theKey, Object theElement, int theHash)
    {
        key = theKey;
        element = theElement;
        hash = theHash;
        next = null;
    }

    /** Set the hashtableEntry that follows in the same hashtable chain */
    void setNext(OSHashtableEntry<K, V> nextEntry)
    {
        // The entry is marked dirty before the write so the new link is saved along with it.
        dirty(this);
        next = nextEntry;
    }

    /** Get the next hashtableEntry in the same hashtable chain */
    OSHashtableEntry<K, V> getNext()
    {
	fetch(this);
        return next;
    }


    /** rehash - recompute the stored hash from the key */
    void rehash()
    {
        try {
        	ObjectStore.fetch(this);
        	if (key != null) {
        		// A null key leaves the stored hash as it was.
        		hash = Utilities.persistentHashcode(key);
        	}
        } catch (ObjectNotFoundException e) {
            // the entry could not be fetched; the hash is left unchanged.
        }
    }

    /** recursively destroy all hastableEntries in this chain */
    void destroyChain(DestroyOptions options)
    {
    	// Destroys the tail first and this entry last, so each entry is still readable when its
    	// next link is followed.
    	fetch(this);
        if (next != null) {
            next.destroyChain(options);
        }
        ObjectStore.destroy(this,options);
    }

    @Override
	public int hashCode()
    {
    	return super.transientHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
    	// Note: entries compare by identity, not by key and value as the
    	// Map.Entry contract describes.
    	return this == o;
    }

    public K getKey() {
    	fetch(this);
    	return (K) key;
    }

	@SuppressWarnings("hiding")
	@Override
	public V getValue() {
		fetch(this);
		return (V) element;
	}

	@SuppressWarnings({"hiding", "unchecked"})
	@Override
	public V setValue(V value) {
		fetch(this);
    	// The old value is captured after fetch and before the overwrite, so the caller gets the
    	// stored value.
    	Object oldElement = element;
    	dirty(this);
    	element = value;
    	return (V) oldElement;
	}

}
