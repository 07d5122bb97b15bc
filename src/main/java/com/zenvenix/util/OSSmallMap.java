package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Implementation of the Map interface with a small footprint.  All
 * {key,value} pairs are held in a single internal array that is used
 * as a scatter table indexed by the hash codes of the keys.  Keys may
 * not be null.
 *
 * <p>Methods that read or change state internally call
 * <code>ObjectStore.fetch()</code> or <code>ObjectStore.dirty()</code>
 * as appropriate.
 *
 * <p>Calling <code>clear</code> destroys the internal array of a
 * persistent OSSmallMap.
 *
 * @see java.util.HashMap
 */
public class OSSmallMap<K,V>
    implements Map<K,V>,
               java.io.Serializable,
               com.zenvenix.IPersistent,
               com.zenvenix.IPersistentHooks,
               com.zenvenix.imp.IPersistentCacheHooks
{

    static final long serialVersionUID = 3271815175239695142L;

    // Contents

    /**
     * This is the table of {key,value} pairs, interleaved in an array
     * and placed according to the hashcode of the keys.  A key is stored
     * at an even index and its value at the following index.
     * @see #put
     * @see #get
     * @see #rehash
     */
    protected Object[] kvPairs;

    /**
     * The number of entries in the OSSmallMap.
     *
     * <p>It is also used for lazy allocation of the
     * <code>kvPairs</code> array.  A negative value means that
     * 'kvPairs' has not yet been allocated; its absolute value is
     * then the size the array should get when allocated.
     */
    protected int nEntries;

   /**
     * Used to make sure stale iterations fail quickly.  It is
     * incremented when the OSSmallMap is modified in a way that may
     * affect iteration.
     *
     * <p>Iterators cache this value through <code>getTick</code> when
     * they start up and compare it with the current value later.
     */
    private transient int modificationTick;

    // Class Utilities For Serializable Objects

    /**
     * Version used in current serial form
     */
    private static final byte versionNumber = 1;

    // ClassInfo info.

    /** Persistence reference and state of this object. */
    transient ObjectReference ref;
    transient byte objectState;

    private static final ClassInfo classInfo;
    static
    {
        classInfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSSmallMap"));
    }

    /** Reads the two persistent fields of the map. */
    public void initializeContents(GenericObject go)
    {
        // Field numbers 1 and 2 must match those written in flushContents.
        kvPairs = (Object[])go.getArrayField(1, classInfo);
        nEntries = go.getIntField(2, classInfo);
        // Lookups index into the array without fetching it, so it is fetched together with the
        // map.
        if (kvPairs != null)
            ObjectStore.fetch(kvPairs);
    }

    /**
     * Writes the two persistent fields of the map.
     */
    public void flushContents(GenericObject go)
    {
        // dirty() reports only this map. The array is a separate object and is marked dirty here
        // when no write barrier is set on the map.
        if (kvPairs != null && !hasWriteBarrier())
            ObjectStore.dirty(kvPairs);        
        go.setArrayField(1, kvPairs, classInfo);
        go.setIntField(2, nEntries, classInfo);
    }

    public void clearContents()
    {
        kvPairs = null;
        nEntries = 0;
    }

    // Constructors

   /**
     * Constructor used by the persistence support.
     */
    public OSSmallMap(com.zenvenix.ClassInfo lci)
    {
        // NOthing to do here
    }

    // Persistence Support

    /**
     * Returns this object's reference.
     */
    public final ObjectReference ODIgetRef()  { return ref; }    

    /**
     * Replaces this object's reference.
     */
    public final void ODIsetRef(ObjectReference lref)
    {
        ref = lref;
    }    

    /**
     * Returns this object's state.
     */
    public final byte ODIgetState() { return objectState; }   

    /**
     * Replaces this object state.
     */
    public final void ODIsetState(byte glas)
    {
        objectState = glas;
    }

    private boolean hasReadBarrier()
    {
        // A negative state byte, with the high bit set, means the map must be fetched before use.
        return objectState < 0;
    }

    private boolean hasWriteBarrier()
    {
        // When the bit with value 2 is set, changes must be reported through ObjectStore.dirty.
        return ((objectState & 2) != 0);
    }    

    private void fetch()
    {
        if (hasReadBarrier())
            ObjectStore.fetch(this);
    }

    private void dirty()
    {
        if (hasWriteBarrier())
            ObjectStore.dirty(this);
    }

    // Destroy Management

    /**
     * Destroys the internal array along with a persistent map.
     */
    public void preDestroyPersistent(com.zenvenix.DestroyOptions dopt)
    {
        fetch();
        // The array is its own persistent object, so it is destroyed together with the map.
        if (kvPairs != null && ObjectStore.isPersistent(this))
        	ObjectStore.destroy(kvPairs, dopt);
    }

    // Hooks

    public void preFlushContents()
    {
    }

    public void preClearContents()
    {
    }

    public void postInitializeContents()
    {
    }

    /**
     * postPersisted() method of the IPersistentHooks interface.
     */
    public void postPersisted()
    {
    }

    public void preFlushContentsToCache()
    {
    }

    public void postInitializeContentsFromCache()
    {
        // As in initializeContents, the array is fetched with the map so later lookups can read it
        // directly.
        if (kvPairs != null)
            ObjectStore.fetch(kvPairs);
    }

    // Private Utilities

    protected boolean needsToGrow()
    {
        // Grows when the table is three-quarters full, rounded up. With 5 slots the limit is (15 +
        // 1) / 4 = 4, so the fifth insert grows first. This always leaves an empty slot, which
        // findEntry's probe loop needs in order to stop.
        return (nEntries >= (nSlots() * 3 + 1) / 4);
    }

    protected void grow()
    {
        // Doubling minus one keeps the slot count odd, e.g. 5 slots become 9 and 9 become 17.
        reorg(nSlots() * 2 - 1);
    }

    /**
     * Scatter table sizes are rounded up to the next odd number, so that
     * the scatter table is about a third bigger than the requested size.
     */
    protected int recommendedSize(int size)
    {
        // Example: size 6 gives (24 + 1) / 3 = 8, rounded up to 9 slots; any size up to 4 gives 5.
        int rv = (size <= 4 ? 5 : (size * 4 + 1)/3);
        return (rv % 2 == 1 ? rv : rv + 1);
    }

    protected void allocateLazyTable()
    {
        if (nEntries >= 0)
            throw new com.zenvenix.FatalInternalException("Corrupt OSSmallMap.nEntries");

        // While the table is lazy, nEntries holds the negated slot count. reorg with no old array
        // only allocates.
        reorg(-nEntries);
        nEntries = 0;
    }

    private int nSlots()
    {
        return (kvPairs == null ? 0 : kvPairs.length/2);
    }

    private int nextSlot(int index)
    {
        return (index + 2) % kvPairs.length;
    }

    private int findEntry(Object k)
    {
        return findEntry(k, false);
    }

    /*
     * Given a key value, findEntry returns the index in kvPairs of the entry for
     * that key.  If the key is not in the collection, then -(index+1) of the
     * free slot where it could be put is returned.
     *
     * <P>A key in the table that throws ObjectNotFoundException while being
     * compared is skipped.  If the key is not found and such an exception
     * was seen, a ReferencedObjectNotFoundException is thrown, unless
     * knownNot is true.
     */
    private int findEntry(Object k, boolean knownNot)
    {
        ObjectNotFoundException oNFE = null;
        // Clearing bit 0 makes the hash even and clearing bit 31 makes it non-negative.
        // kvPairs.length is always even, so the remainder is always an even key index. Example:
        // hash 13 with a 10-element array gives 12 % 10 = 2.
        int index = (Utilities.persistentHashcode(k) & 0x7FFFFFFE) % kvPairs.length;
        Object lkey = kvPairs[index];
        // The loop ends only at an empty key slot; needsToGrow guarantees there is one.
        while (lkey != null)
        {
            try
            {
            	if (k.equals(lkey))
            		return index;
            }
            catch (ObjectNotFoundException ce)
            {
            	if (oNFE == null)
            		oNFE = ce;
            }
            index = nextSlot(index);
            lkey = kvPairs[index];
        }

        // The probe stopped at the empty key slot where the key would go. Returning -index-1 keeps
        // slot 0 negative, e.g. slot 4 becomes -5.
        if (oNFE == null || knownNot)
        	return -index - 1;		// NOt found, but can put here
        
        throwReferencedObjectNotFound(oNFE, true);
        return -index - 1;			// Actually we can't get here  ;-)
    }

    /*
     * Removes an entry from the passed index in the OSSmallMap.  The index
     * is assumed to be correct.  This method does NOT change the
     * modificationTick value; callers do that when needed.
     */

    private void removeFromSlot(int index)
    {
        dirty();

        // remove the entry at index ...
        nEntries--;
        kvPairs[index]   = null;
        kvPairs[index+1] = null;

        // Now do the ugly schift dance...
        int janus = index;                           // Slot we are trying to backfill
        int slot  = nextSlot(janus);
        Object lkey = kvPairs[slot];
        // Linear probing cannot just leave the hole. A later key in the same run whose probe from
        // its home slot passes the hole would then no longer be found. So each following key, up
        // to the next empty slot, is looked up again. If that lookup stops at the hole, the key
        // moves into it and its own slot becomes the new hole. knownNot is true so that a key that
        // cannot be compared does not abort the shift.
        while (lkey != null)
        {
            // slot is the index of the next key right after the hole

            int hashSlot = findEntry(lkey, true);    // First before hole or hole?

            // A found result means the key is still reachable from its home slot and stays where
            // it is. Stopping at any empty slot other than the hole means the table was
            // inconsistent.
            if (hashSlot < 0)
            {
                // !found -- hashSlot = -(index+1)
                if ((-hashSlot-1) != janus)
                    throw new com.zenvenix.FatalInternalException("Corruption in OSSmallMap.remove");

                // This element goes thru the hole!
                kvPairs[janus] = lkey;
                kvPairs[janus + 1] = kvPairs[slot + 1];
                kvPairs[slot] = null;
                kvPairs[slot+1] = null;

                janus = slot;                               // This slot is now free!
            }           

            slot = nextSlot(slot);
            lkey = kvPairs[slot];
        }
    }
    
    /*
     * reorg rearranges the items in the OSSmallMap into a new table of
     * the given number of slots when it grows or does a rehash().
     */
    private void reorg(int newSize)
    {
        dirty();

        Object saveKvPairs[] = kvPairs;
        int saveNEntries = nEntries;
        boolean success = false;
        
        // The new array holds two elements per slot. nEntries is reset because each put below
        // counts its entry again.
        kvPairs = new Object[newSize * 2];
        nEntries = 0;

        if (saveKvPairs != null)
        {
            try
            {
                // We rehash in the contents by putting each key
                // held by the original table into the new one.
            
                int kvIndex = 0;
                int endIndex = saveKvPairs.length - 1;
                for ( ; kvIndex < endIndex ; kvIndex += 2)
                {
                    Object key = saveKvPairs[kvIndex];
    
                    // Skip nulls
    
                    if (key != null)
                        put((K)key, (V)saveKvPairs[kvIndex+1]);
                }

                // The old table is no longer needed

                if (ObjectStore.isPersistent(this))
                {
                    // The old array is a separate persistent object and is destroyed once its
                    // entries are copied.
                    ObjectStore.destroy(saveKvPairs);
                }

                success = true;
            }
            catch (ObjectNotFoundException ce)
            {
                throwReferencedObjectNotFound(ce, true);
            }
            finally
            {
                // If anything went amiss, restore the old array base.
                if (!success)
                {
                    // On failure the old array and count come back and the partly filled new array
                    // is dropped, leaving the map as it was.
                    kvPairs = saveKvPairs;
                    nEntries = saveNEntries;
                }
            }
        }
    }    

    /**
     * Util to remind user that key may not be null for this
     */
    private static void checkNullKey(Object k, String fname)
    {
        if (k == null)
            throw new NullPointerException("The key argument to OSSmallMap." +
                                           fname +  " is null.");
    }

    /**
     * Throws a ReferencedObjectNotFoundException that includes the stack
     * trace of the original ObjectNotFoundException.
     */
    private static void throwReferencedObjectNotFound(ObjectNotFoundException oe,
                                                      boolean isKeyObj)
    {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.PrintWriter oos = new java.io.PrintWriter(baos);
        oe.printStackTrace(oos);
        oos.flush();

        throw new ReferencedObjectNotFoundException(
            "A " + (isKeyObj ? "key" : "value") + " object referenced by " +
            "this OSSmallMap was not found.  This object may have " +
            "been destroyed by an earlier operation.  You can use the " +
            "clearDestroyed() method to clear any entries from this " +
            "OSSmallMap which reference destroyed objects.\n" +
            "Stack trace at point of original failure:\n" +
            "*****************************************\n" +
            baos +
            "*****************************************\n"
        );
    }

    // Serializability Utilities

    /**
     * Internal method to write an object to an output stream.
     *
     * <p>Note:  We rely on the nEntries value reflecting the number
     * of stored entries correctly.
     */
    private void writeObject(java.io.ObjectOutputStream oos) throws IOException
    {
        // The map must have been fetched before it is written.

        if (hasReadBarrier())
            throw new com.zenvenix.ObjectStoreException("OSSmallMap.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");

        // Serial form: version byte, array length, nEntries, then that many key/value pairs. A
        // negative nEntries marks the lazy state and is followed by no pairs.
        oos.writeByte(versionNumber);
        int capacity = (kvPairs == null ? 0 : kvPairs.length);
        oos.writeInt(capacity);
        oos.writeInt(nEntries);

        // Handle lazy allocation case; don't bother to check for
        // ill-formed OSSmallMap, where kvPairs are null, but nEntries >= 0
        if (kvPairs == null)
        {
            return;
        }

        // Only occupied slots are written. Their positions are not kept, because readObject places
        // each pair again with put.
        int max = kvPairs.length - 1;
        int nStored = 0;
        for (int i = 0; i < max; i += 2)
        {
            if (kvPairs[i] != null)
            {
                nStored++;
                oos.writeObject(kvPairs[i]);
                oos.writeObject(kvPairs[i+1]);
            }
        }

        // A count mismatch means some slots were not loaded, so the written form would be
        // incomplete.
        if (nStored != nEntries)
        {
            throw new com.zenvenix.ObjectStoreException(
                "OSSmallMap.writeObject() seems to have been invoked " +
                "without a preceding call to ObjectStore.deepFetch(), " +
                "since its cached element count (" + nEntries + ") != " +
                "computed count (" + nStored + ")");
        }
    }

    /**
     * Internal method to read an object from an input stream.
     * @throws ClassNotFoundException if a class is not found in the
     * current classpath.
     */
    private void readObject(java.io.ObjectInputStream ois)
        throws IOException, ClassNotFoundException
    {
        if (ois.readByte() != versionNumber)
        {
            throw new IOException("Wrong version of OSSmallMap found.");
        }

        int capacity = ois.readInt();
        int eSize     = ois.readInt();

        // Handle lazy allocation case; don't bother to check for
        // ill-formed OSSmallMap, where kvPairs are null, but nEntries >= 0
        if (eSize < 0)
        {
            kvPairs = null;
            nEntries = eSize;
        }
        else
        {    
			// The array gets the written length. nEntries starts at 0 because each put below
			// counts its pair.
			kvPairs = new Object[capacity];
			nEntries = 0;
			
			for (int i = 0; i < eSize; i++)
			{
                Object key = ois.readObject();
                Object val = ois.readObject();
                this.put((K)key, (V)val);
            }
        }                    
    }
    
    // Begin Class

    /**
     * Constructs an empty OSSmallMap with the specified initial capacity.
     * @throws IllegalArgumentException if the initial capacity is negative
     */
    public OSSmallMap(int initialCapacity)
    {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("negative initialCapacity");

        // The internal table is allocated lazily, when it is needed.
        nEntries = -recommendedSize(initialCapacity);
    }
    
    public OSSmallMap()
    {
        // Asking for 3 entries gives a lazy table of 5 slots, i.e. 10 array elements.
        this(3);
    }
    
    public OSSmallMap(Map<? extends K,? extends V> t)
    {
        this(t.size());
        putAll(t);
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (!(o instanceof Map))
            return false;

        Map<K,V> t = (Map<K,V>)o;
        if (size() != t.size())
            return false;

        // size() has already fetched this map. A null array with equal sizes means both maps are
        // empty.
        if (kvPairs == null)			// Lazy allocated
        	return true;
        
        // Iterate over elements.
        for (int i = 0; i < kvPairs.length - 1; i += 2)
        {
            Object key = kvPairs[i];

            if (key != null)
            {
                Object value = kvPairs[i+1];

                if (value != null)
                {
                    try
                    {
                        if (!value.equals(t.get(key)))
                            return false;
                    }
                    catch (ObjectNotFoundException ce)
                    {
                        // Reports the key as missing if it was destroyed, otherwise the value.
                        throwReferencedObjectNotFound(ce, ObjectStore.isDestroyed(key));
                    }
                }
                else if (t.get(key) != null || !t.containsKey(key))
                    return false;
            }
        }
        
        return true;
    }    

    public int hashCode()
    {
        int h = 0;

        try
        {
        	fetch();
        	
        	if (kvPairs == null)		// Lazy allocated
        		return 0;
        	
            for (int i = 0; i < kvPairs.length - 1; i += 2)
                try
                {
                	if (kvPairs[i] != null)
                	{
            			int vhash = (kvPairs[i+1] == null ? 0 : kvPairs[i+1].hashCode());
                		// Each entry adds key hash XOR value hash, so equal maps give equal sums
                		// whatever their slot order.
                		h += kvPairs[i].hashCode() ^ vhash;
                	}
                }
                catch (ObjectNotFoundException ce)
                {
                    // Occurs for a destroyed key or value.
                    throwReferencedObjectNotFound(ce,
                        ObjectStore.isDestroyed(kvPairs[i]));   
                }
        }        
        catch (com.zenvenix.NoSessionException e)
        {
            // Without a session the exception escapes unless the com.zenvenix.debugHashCodes system
            // property is true; then the partial sum is returned.
            if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                throw e;
        }

        return h;
    }    

    public int size()
    {
        fetch();
        // A negative count is the pending lazy table size, so it reads as zero entries.
        return (nEntries < 0 ? 0 : nEntries);
    }

    public boolean isEmpty()
    {
        fetch();
        return (nEntries <= 0);
    }

    /*
     * Searches slot by slot, since values are not hashed.  Throws
     * ReferencedObjectNotFoundException if a value could not be
     * compared and no match was found.
     */
    public boolean containsValue(Object value)
    {
        fetch();
        if (kvPairs == null)
            return false;

        ObjectNotFoundException oNFE = null;
        int endIndex = kvPairs.length - 1;        
        for (int i = 0; i < endIndex; i += 2)
        	try
        	{
	            if (kvPairs[i] != null)
	            {
	                if (value == null)
	                {
	                    if (kvPairs[i+1] == null)
	                        return true;
	                }
	                else if (value.equals(kvPairs[i+1]))
	                    return true;
	            }
        	}
        	catch (ObjectNotFoundException ce)
        	{
        		if (oNFE == null)
        			oNFE = ce;
        	}
        
        if (oNFE != null)
        	throwReferencedObjectNotFound(oNFE, false);
        
        return false;
    }

    public boolean containsAll(Collection c)
    {
        Iterator<K> e = ((Collection<K>)c).iterator();
        while (e.hasNext())
        {
            if (!containsValue(e.next()))
                return false;
        }
        return true;
    }
    
    public boolean containsKey(Object k)
    {
        checkNullKey(k, "containsKey");
        fetch();
        if (kvPairs == null)
            return false;

        return (findEntry(k) >= 0);
    }

    public V get(Object k)
    {
        checkNullKey(k, "get");
        fetch();
        if (kvPairs == null)
            return null;

        int index = findEntry(k);
        return (index >= 0 ? (V)kvPairs[index+1] : null);
    }

    /**
     * Returns the stored key equal to the given key, or null.
     */
    public K getKey(Object k) {
			checkNullKey(k, "getKey");
      fetch();
			if (kvPairs == null) {
					return null;
			}
    	int index = findEntry(k);
    	return (index >= 0 ? (K) kvPairs[index] : null);
		}

    public V put(K k, V v)
    {
        checkNullKey(k, "put");
        fetch();

        if (kvPairs == null)        // Lazy allocation case
            allocateLazyTable();

        int index = findEntry(k);
        if (index >= 0)                             // Entry Present!
        {
            Object old = kvPairs[index+1];
            // Identity comparison, so storing the same object again does not mark the map dirty.
            // Replacing a value moves no slot, so the tick is left alone and iterators stay valid.
            if (old != v)
            {
                dirty();
                kvPairs[index+1] = v;
            }
            return (V)old;
        }

        // Not found, index = -(slot+1)
        if (needsToGrow())
        {
            // The lookup is repeated below because the free slot found before growing refers to
            // the old array.
            grow();

            // Now that its been grown, just make sure the key is not
            // mysteriously present, then do a pure put
    
            index = findEntry(k);
            if (index >= 0)
                throw new com.zenvenix.FatalInternalException("Unfound key mysteriously found after " +
                                            "growing the OSSmallMap");
        }

        // Do the put...
        index = -index - 1;
        dirty();
        nEntries++;
        // An insert can fill a slot an iterator has not reached yet, so open iterators are made
        // stale.
        modificationTick++;
        kvPairs[index] = k;
        kvPairs[index+1] = v;
        return null;    // no previous value
    }

    public V remove(Object k)
    {
        checkNullKey(k, "remove");
        fetch();

        if (kvPairs == null)
            return null;
            
        int index = findEntry(k);
        if (index < 0)
            return null;

        // removeFromSlot may shift later entries into earlier slots, which a running iteration
        // would miss or see twice, so iterators are made stale first.
        modificationTick++;

        Object res = kvPairs[index+1];
        removeFromSlot(index);
        return (V)res;
    }

    public void clear()
    {
        fetch();
        if (kvPairs == null)        // Lazy Allocation caes
        {
            return;
        }

        // The array is a separate persistent object, so it is destroyed here rather than left
        // behind.
        dirty();
        
        // The old table is no longer needed.
        
        if (ObjectStore.isPersistent(this))
            ObjectStore.destroy(kvPairs);

        kvPairs = null;        // Lazy allocation from here on out...
        // Back to the lazy state with the default 5 slots.
        nEntries = -recommendedSize(3);
        modificationTick++;
    }
    
    public void clearDestroyed()
    {
        fetch();    
        if (kvPairs == null)        // Lazy Allocation caes
            return;

        boolean changed=false;
        for (int i = 0; i < kvPairs.length - 1; i += 2)
        {
            if (ObjectStore.isDestroyed(kvPairs[i]) ||
                ObjectStore.isDestroyed(kvPairs[i+1]))
            {
                changed = true;
                dirty();

                // Do the relatively simple part of removeFromSlot()

                nEntries--;
                // Only the slots are cleared here. Holes in the middle of a probe run break
                // lookups until the rehash below rebuilds the table.
                kvPairs[i]   = null;
                kvPairs[i+1] = null;
            }
        }        

        // Now do the rehash(); pending iterations will fail
        // since they don't match the tick value...
        
        if (changed)
        {
            modificationTick++;
            // reorg re-puts every remaining entry into a fresh array, which removes the holes left
            // above.
            rehash();
        }
    }

    public void rehash()
    {
        fetch();
        // Example: 6 entries are reorganized into 9 slots.
        reorg(recommendedSize(size()));
    }

    public void resize(int newSize)
    {
        if (newSize < 0)
            throw new IllegalArgumentException("negative newCapicity");

        fetch();

        // Both grow and/or rehash...
        int minSize = recommendedSize(Math.max(newSize, size()));
                
        if (kvPairs == null)                // In the lazy allocation case...
            nEntries = -minSize;            // A real resize this isn't.
        else 
        {
            // Otherwise we perform AT MOST one reorganization,
            // only if the size of the array is too big
            // or too small for the actual number of elements.

            if (minSize < nSlots() * 2/3 ||
                minSize > nSlots() * 3/2)
            {
                modificationTick++;
                reorg(minSize);
            }
        }
    }

    public void putAll(Map<? extends K,? extends V> t)
    {
        Iterator<? extends Map.Entry<? extends K,? extends V>> i = t.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<? extends K,? extends V> e = i.next();
            put(e.getKey(), e.getValue());
        }
    }
    
    /**
     * @return  a string representation of this OSSmallMap.
     */
    public synchronized String toString()
    {
        fetch();

        StringBuffer rv = new StringBuffer();
        Iterator i = entrySet().iterator();

        rv.append("{");
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry)i.next();
            rv.append(e.getKey().toString());
            rv.append("=");
            Object value = e.getValue();
            // A value that is the map itself prints as "this" to avoid endless recursion.
            rv.append(value == this ? "this" : String.valueOf(value));
            if (i.hasNext())
                rv.append(", ");
        }
        rv.append("}");

        return rv.toString();
    }

    // Views

    public Set<K> keySet()
    {
        return new SmallMapSetView<K>(0);
    }

    public Collection<V> values()
    {
       return new SmallMapCollectionView<V>(1);
    }

    public Set<Map.Entry<K,V>> entrySet()
    {
        return new SmallMapSetView<Map.Entry<K,V>>(2);
    }    

    // Inner Classes

    /*
     * The iterator and views over a OSSmallMap's keys, values and
     * {key, value} pairs.  Modifying the map other than through the
     * iterator makes the iterator fail with a
     * ConcurrentModificationException.
     */

    /*
     * Returns the current modification tick, fetching the map first.
     */
    int getTick()
    {
    	ObjectStore.fetch(this);
        return modificationTick;
    }

    /*
     * What a view or iterator covers.
     */
    static final int KEYS = 0;
    /**
     * These values are the view argument passed by keySet, values and entrySet.
     */
    static final int VALUES = 1;
    static final int ENTRIES = 2;

    /**
     * Iterator over the keys, values or entries of the map.
     *
     * <P>If the map is modified other than through this iterator, the
     * iterator throws a ConcurrentModificationException.
     */
    protected class SmallMapIterator<E> implements java.util.Iterator<E>
    {
        protected int iterateWhat;

        // -2 in the slots means that next() has not been called yet.

        protected int currSlot = -2, nextSlot = currSlot;
        protected boolean currentRemoved = false;

        /*
           The entry returned by the last next() for an entry iteration,
           so that it can be told when it is removed.
         */
        SmallMapEntry currentEntry = null;

        // Keys from already visited low slots that a wrapped backfill may move ahead of the scan.
        private java.util.List<Object> movedKeys = new java.util.ArrayList<Object>();

        private int modificationTick;
        
        SmallMapIterator(int iterateWhat)
        {
            this.iterateWhat = iterateWhat;
            modificationTick = getTick();
        }

        public boolean hasNext()
        {
            checkStale();
            fetch();

            if (kvPairs == null)
                return false;

            // Advance to the next occupied slot; after a remove the
            // current slot may have been refilled, so it is checked again.

            if (nextSlot == currSlot)
            {
                if (!currentRemoved)
                    nextSlot += 2;

                // kvPairs.length - 1 is the last value index, so nextSlot always stays on key
                // indexes.
                while (nextSlot < kvPairs.length - 1 &&
                       (kvPairs[nextSlot] == null || isMoved(kvPairs[nextSlot])))
                    nextSlot += 2;               
            }
            
            // nextSlot moves only once per next(), so repeated hasNext calls give the same answer.
            // Both slots start at -2, so the first advance lands on slot 0.
            return (nextSlot < kvPairs.length - 1);
        }

        public E next()
        {
            checkStale();
            E rv = null;
            if (!hasNext())
                throw new NoSuchElementException("OSSmallMap.Iterator has no next");

            currSlot = nextSlot;
            currentRemoved = false;

            switch(iterateWhat)
            {
            case KEYS:
                rv = (E)kvPairs[currSlot];
                break;

            case VALUES:
                rv = (E)kvPairs[currSlot+1];
                break;

            case ENTRIES:
                currentEntry = new SmallMapEntry(currSlot);
                rv = (E)currentEntry;
                break;

            default:
                throw new com.zenvenix.FatalInternalException("Corrupt OSSmallMap iterator");
            }

            return rv;
        }

        public void remove()
        {
            checkStale();
            fetch();

            // Slot value < 0 means next() has not been called yet.

            Object current = (currSlot < 0 ? null : kvPairs[currSlot]);
            if (current == null || currentRemoved)
                throw new IllegalStateException("OSSmallMap.Iterator");

            // Keys of the probe run that wrapped to slots below currSlot were already returned.
            for (int s = OSSmallMap.this.nextSlot(currSlot); kvPairs[s] != null; s = OSSmallMap.this.nextSlot(s))
                if (s < currSlot)
                    movedKeys.add(kvPairs[s]);

            // removeFromSlot leaves the map's tick unchanged, so this iterator stays valid after
            // removing through it.
            removeFromSlot(currSlot);

            // If the current entry was removed, then the current entry
            // must know that. hasNext() restarts its scan at the refilled slot.
            
            currentRemoved = true;
            nextSlot = currSlot;

            // The entry's slot may now hold a backfilled key, so the entry is detached rather than
            // left reading that slot.
            if (currentEntry != null)
                currentEntry.wasRemoved();
        }

        private boolean isMoved(Object key)
        {
            for (Object k : movedKeys)
                if (k == key)
                    return true;
            return false;
        }

        private void checkStale()
        {
            if (modificationTick != getTick())
                throw new java.util.ConcurrentModificationException(
                    "OSSmallSet modified while iterating");
        }
    }

    /**
     * Main collection wrapper for the three kinds of index view.
     */
    protected class SmallMapCollectionView<E> extends OSAbstractCollection<E>
    {
        int viewWhat;

        SmallMapCollectionView(int vw)
        {
            viewWhat = vw;
        }

        public int size()
        {
            return OSSmallMap.this.size();
        }

        public boolean contains(Object o)
        {
            switch (viewWhat)
            {
              case KEYS:
                return containsKey(o);

              case VALUES:
                return containsValue(o);

              case ENTRIES:
                if (!(o instanceof Map.Entry))
                    return false;

                Map.Entry e = (Map.Entry)o;
                Object value = get(e.getKey());
                Object vp    = e.getValue();
                return (value == null ? vp == null && containsKey(e.getKey()) : value.equals(vp));

              default:
                throw new com.zenvenix.FatalInternalException("Corrupt OSSmallMap view");
            }
        }

        public java.util.Iterator<E> iterator()
        {
            return new SmallMapIterator<E>(viewWhat);
        }

        public boolean remove(Object o)
        {
            switch (viewWhat)
            {
            case KEYS:
                if (!containsKey(o))
                    return false;
                else
                {
                    OSSmallMap.this.remove(o);
                    return true;
                }

            case VALUES:
                // Removing through the iterator removes only the first matching value and keeps
                // that iteration valid.
                Iterator i = iterator();
                while (i.hasNext())
                    if (o == null ? i.next() == null : o.equals(i.next()))
                    {
                        i.remove();
                        return true;
                    }

                return false;


            case ENTRIES:
                if (!(o instanceof Map.Entry))
                    return false;

                Map.Entry e = (Map.Entry)o;
                // contains checks the stored value for the key against the entry's value, so only
                // a matching pair is removed.
                if (!contains((E) e))
                    return false;
                
                OSSmallMap.this.remove(e.getKey());
                return true;
                
            default:
                throw new com.zenvenix.FatalInternalException("Corrupt OSSmallMap view");
            }
        }

        public void clear()
        {
            OSSmallMap.this.clear();
        }

        /**
         * Equal to any Collection of the same size whose elements are all
         * contained in this view.
         */
        public synchronized boolean equals(Object o)
        {
            if (this == o)		// "You are IT!"
              return true;

            if (!(o instanceof java.util.Collection))
              return false;

            Collection<?> c = (Collection<?>) o;

            return (c.size() == size()
                    && containsAll(c));
        }

        /*
         *
         * WARNING:  destroyed objects may not hash to the same value.
         *
         */
        public synchronized int hashCode()
        {
            int h = 0;

            try
            {
	            Iterator<E> i = iterator();
	            while (i.hasNext())
	            {
	              Object o = i.next();
	              if (o != null)
	                h += o.hashCode();
	            }
            }
            catch (com.zenvenix.NoSessionException e)
            {
                if (!Boolean.getBoolean("com.zenvenix.debugHashCodes"))
                    throw e;
            }
            
            return h;
        }
        
    }

    /**
     * Main collection set wrapper for the two kinds of set index view.
     */
    protected class SmallMapSetView<E> extends SmallMapCollectionView<E> implements java.util.Set<E>
    {
        SmallMapSetView(int vw)
        {
          super(vw);
        }
    }

    /**
     * A {key, value} pair backed by a slot of the underlying OSSmallMap.
     */
    protected class SmallMapEntry<K,V>   // ---> MUST NOT be static!
        implements Map.Entry<K,V>
    {
        /**
         * The entry reads and writes the enclosing map's kvPairs directly, which is why the class
         * cannot be static. setValue writes through to the map.
         */
        int keySlot;

        SmallMapEntry(int lks)
        {
            keySlot = lks;
        }

        /*
         * Marks this entry as removed through the iterator.
         */
        void wasRemoved()
        {
            // A negative slot makes checkState throw IllegalStateException on any later access.
            keySlot = -1;
        }

        protected void checkState()
        {
            fetch();

            // A negative slot means the entry was removed through the iterator. An empty key slot
            // means the map was changed some other way.
            if (keySlot < 0)
                throw new IllegalStateException("The current map entry was removed");
            else if (kvPairs[keySlot] == null)
                throw new ConcurrentModificationException("On an OSSmallMap entry");
        }

        public K getKey() 
        {
            checkState();
            return (K)kvPairs[keySlot];
        }

        public V getValue()
        {
            checkState();
            return (V)kvPairs[keySlot+1];
        }

        public V setValue(V newValue)
        {
            checkState();

            Object oldValue = kvPairs[keySlot+1];
            dirty();
            // Changing a value moves no slot, so the tick is not bumped and iterations continue.
            kvPairs[keySlot+1] = newValue;
            return (V)oldValue;
        }

        public boolean equals(Object o)
        {
            checkState();               // And throw "concurrent mod ex"!

            if (!(o instanceof Map.Entry))
                return false;

            Map.Entry e = (Map.Entry)o;
            
            try
            {
                return (kvPairs[keySlot].equals(e.getKey()) &&
                       (kvPairs[keySlot+1] == null ? e.getValue() == null
                                          : kvPairs[keySlot+1].equals(e.getValue())));
            }
            catch (ObjectNotFoundException ce)
            {
                throwReferencedObjectNotFound(
                    ce,
                    ObjectStore.isDestroyed(kvPairs[keySlot])
                );
            }

            return false;
        }

        public int hashCode()
        {
            checkState();

            try
            {
                // Value hash XOR key hash, with 0 for a null value, the same term the map's
                // hashCode adds per entry.
                return ((kvPairs[keySlot+1] == null) ? 0 : kvPairs[keySlot+1].hashCode()) ^
                       (kvPairs[keySlot].hashCode());
            }
            catch (ObjectNotFoundException ce)
            {
                throwReferencedObjectNotFound(
                    ce,
                    ObjectStore.isDestroyed(kvPairs[keySlot])
                );

                return 0;
            }
        }            
    }
}
