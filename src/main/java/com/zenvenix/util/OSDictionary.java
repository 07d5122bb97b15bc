package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.Map;
import java.util.Set;

/**
 * This class is analagous to the java.util class Dictionary.
 * It defines the interface for a persistent collection of elements
 * indexed by keys.
 */
public abstract class OSDictionary<K, V> implements IPersistent, java.io.Serializable
{
static final long serialVersionUID = -6087464228406583095L;

// IPersistent implementation

private int ODITheHashCode;

private static final ClassInfo OSDI = com.zenvenix.ClassInfo.register(
	com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSDictionary"));

public void initializeContents(GenericObject buf)
{
	ODITheHashCode = buf.getIntField(1, OSDI);
}

public void flushContents(GenericObject buf)
{
	buf.setIntField(1, ODITheHashCode, OSDI);
}

public void clearContents()
{
	ODITheHashCode = 0;
}


transient ObjectReference ref;

public final ObjectReference ODIgetRef() { return this.ref; }
public final void ODIsetRef(ObjectReference ref) { this.ref = ref; }
public transient byte objectState;
public final byte ODIgetState() { return this.objectState; }
public final void ODIsetState(byte state) { this.objectState = state; }

/**
 * Fields are loaded only when the state is negative. Call this before reading them.
 */
final void fetch()
{
	if (objectState < 0)
		com.zenvenix.imp.ObjectManager.fetch(this);
}

final void dirty()
{
	// Only a state with bit 0x2 set is reported as dirty.
	if ((objectState & 0x2) != 0)
		com.zenvenix.imp.ObjectManager.dirty(this);
}


/*
 * Constructors
 */

protected
	OSDictionary(ClassInfo ci)
{
	// no-op: leaves the fields unset
}

/**
 * no-arg constructor to define a hash code for this dictionary.
 * The hash code is the identity hash code of the new instance,
 * so it is not based on the dictionary contents.
 */
protected
	OSDictionary()
{
	// Assigned once and persisted, so the hash code does not change when the contents change or
	// when the object is reloaded.
	ODITheHashCode = super.hashCode();
}

/**
 * Implementation of hashCode
 */
@Override public int
	hashCode()
{
	try
		{
		// Without a session this throws NoSessionException unless the system property
		// com.zenvenix.debugHashCodes is true. In that case the in-memory value is returned, which is 0
		// if it was never loaded.
		ObjectStore.fetch(this);	// make sure the stored hash code is loaded
		}
	catch (NoSessionException e)
		{
		if (java.lang.Boolean.getBoolean("com.zenvenix.debugHashCodes") == false)
			throw e;
		}
	return ODITheHashCode;
}

/**
 * Implementation of clone
 *
 * Returns a shallow clone of this OSDictionary.  Its object reference
 * is set to null, its object state is reset to 0 and it gets a new hash code.
 */
@Override public synchronized Object
	clone() throws java.lang.CloneNotSupportedException
{
	// Fetch first so the shallow copy carries loaded fields instead of unloaded ones.
	fetch();
	@SuppressWarnings("unchecked") OSDictionary<K, V> result = (OSDictionary<K, V>)super.clone(); // Shallow copy
	// The clone must not share this object's reference or state, or it would be treated as this
	// same stored object.
	result.ODIsetRef(null);
	result.ODIsetState((byte) 0);
	// A new hash code keeps the clone from sharing the source's hash code.
	result.recomputeHashCode();
	return result;
}

private void
	recomputeHashCode()
{
	// Identity hash of this instance, which for a clone differs from that of the source.
	ODITheHashCode = super.hashCode();
}

/**
 * Get the number of elements in this OSDictionary.
 *
 * @return an int; the number of elements in this OSDictionary.
 */
public abstract int
	size();

/**
 * Tests whether this OSDictionary contains zero elements.
 *
 * @return true if this OSDictionary is empty, else false
 *
 */
public abstract boolean
	isEmpty();

/**
 * Get an IndexIterator of this dictionary's keys.
 *
 * @return an IndexIterator of this dictionary's keys.
 */
public abstract IndexIterator<K>
	keys();

/**
 * Get an IndexIterator of this dictionary's keys.
 *
 * @return an IndexIterator of this dictionary's keys.
 *
 */
public abstract IndexIterator<K>
	keysIterator();

/**
 * Get an IndexIterator of this dictionary's elements.
 *
 * @return an IndexIterator of this dictionary's elements.
 */
public abstract IndexIterator<V>
	elements();

/**
 * Get an IndexIterator of this dictionary's elements.
 *
 * @return an IndexIterator of this dictionary's elements.
 */
public abstract IndexIterator<V>
	elementsIterator();

/**
 * Returns true if this table contains the parameter element
 */
public abstract boolean
	contains(Object element);

/**
 * Returns true if this table contains the parameter key
 */
public abstract boolean
	containsKey(Object key);

/**
 * Returns the referent for the parameter key, or <code>null</code>
 * if the key is not present in the table.  Use 'containsKey' to determine
 * absence from the table.
 */
public abstract V
	get(Object key);

/**
 * Returns the key for the specified value, or <code>null</code>
 * if the value is not present in the table.
 */
public abstract K
	getKey(Object element);

/**
 * Puts aValue into this dictionary with aKey.
 *
 * @param aKey is the key to map the element into the dictionary.
 * @param aValue is the element to put into the dictionary.
 *
 * @return the previous element of the given key in this dictionary,
 * or null if it did not have one.
 */
public abstract V
	put(K aKey, V aValue);

/**
 * Removes the entry with the parameter key, returning the element,
 * or null if key does not exist.
 *
 * @param aKey is the key whose mapping is to be removed from the dictionary.
 *
 * @return the previous element of the given key in this dictionary,
 * or null if there was no such.
 */
public abstract V
	remove(Object aKey);

/**
 * Removes all mappings from this dictionary.
 */
public abstract void
	clear();

/**
 * Same as clear() but can be used for immediate destruction
 */
public abstract void
	clearDestroyed();

/**
 * Returns a Set view of the keys contained in this dictionary.
 */
public abstract Set<K>
	keySet();

/**
 * Returns a Collection of the values contained in this dictionary.
 */
public abstract java.util.Collection<V>
	values();
/**
 * Returns a Set view of the mappings contained in this dictionary.
 * Each element in the returned set is a Map.Entry.
 */
public abstract java.util.Set<Map.Entry<K, V>>
	entrySet();

/**
 * Removes the entry for the parameter value.
 */
public abstract boolean
    removeValue(Object value);
}
