package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Primes;
import com.zenvenix.imp.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash table which can be stored in the ObjectStore.
 * <p>
 * Neither keys nor values may be <code>null</code>.  Keys are matched by their
 * persistent hashcode and their <code>equals</code> method.
 * <p>
 * If a key or value referenced by the table can no longer be fetched, the
 * operations throw a {@link ReferencedObjectNotFoundException}; the
 * {@link #clearDestroyed} method removes such entries.
 * <p>
 * The body of the table can be allocated lazily, on the first <code>put()</code>
 * (see {@link #setLazyAllocationDefault} and {@link #isLazy}).
 */

@SuppressWarnings("unchecked")
public class OSHashtable<K, V>  extends OSDictionary<K, V> implements java.lang.Cloneable, java.io.Serializable, IPersistentHooks, IPersistentCacheHooks
{
	/**
	 * Do not change the number
	 **/
	static final long serialVersionUID = -4154870047818990379L;

	/**
	 * These three codes select what a view or iterator returns. VALUES and ENTRIES are also used
	 * as the GenericObject field indices for the bucket array and the entry count.
	 */
	static final int KEYS	=  0;
	static final int VALUES =  1;
	static final int ENTRIES =  2;

	//Bucket array, also read by OSHashtableIterator
	OSHashtableEntry[] table;

	//Number of entries; while the table is lazy, the negated number of slots to allocate
	private int	nTableEntries;

	//Maximum number of entries before a reorg (grow) is triggered
	private int	reorgThreshold;

	//An alternative implementation to delegate to, or null
	private OSDictionary<K, V> altRep;

	//Load factor used by the constructors that do not take one
	private static final float loadFactorDefault=10;

	//Whether the constructors that do not take the flag allocate the table lazily
	private static boolean lazyAllocationDefault=false;

	private static final ClassInfo OSHI=ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtable"));

	/**
	 * Used to initialize and load the array contents.  Do not call this method
	 * directly.
	 *
	 * @exclude
	 */
	public void initializeContents(GenericObject go)
	{
		// Field indices: 1 is the bucket array, 2 the entry count, 3 the reorg threshold and 4
		// altRep. flushContents must write the same indices, or a stored table reloads with its
		// fields swapped.
		table=(OSHashtableEntry[])go.getArrayField(OSHashtable.VALUES,OSHI);
		nTableEntries=go.getIntField(OSHashtable.ENTRIES,OSHI);
		reorgThreshold=go.getIntField(3,OSHI);
		altRep=(OSDictionary)go.getClassField(4,OSHI);
		super.initializeContents(go);

		//Fetch the bucket array along with the table
		if(table!=null)
			ObjectStore.fetch(table);
	}

	/** @exclude */
	int getTick() { return -1; }

	/**
	 * Used to flush array contents.  Do not call this method directly.
	 *
	 * @exclude
	 */
	public void flushContents(GenericObject go)
	{
		// Uses the same field indices as initializeContents, in the same order.
		go.setArrayField(OSHashtable.VALUES,table,OSHI);
		go.setIntField(OSHashtable.ENTRIES,nTableEntries,OSHI);
		go.setIntField(3,reorgThreshold,OSHI);
		go.setClassField(4,altRep,OSHI);
		super.flushContents(go);
	}


	/**
	 * Used to clear array contents.	Do not call this method directly.
	 *
	 * @exclude
	 */
	public void clearContents()
	{
		table	=null;
		nTableEntries=0;
		reorgThreshold=0;
		altRep=null;
		super.clearContents();
	}

	/**
	 * Destroys this OSHashtable object.
	 */
	public synchronized void destroy() {
		ObjectStore.destroy(this);
	}

	//Destroys the entry chains and the bucket array along with the table
	public void preDestroyPersistent(DestroyOptions destroyOptions)
	{
		if (ref==null) return; // if not persistent, nothing to delete
		fetch();
		if(table==null) return; //lazy, nothing allocated
		// Each chain is destroyed first and the bucket array last, because the array is what leads
		// to the chains.
		for (int i=0;i<table.length;i++) {
			if (table[i] != null) table[i].destroyChain(destroyOptions); //delete chain of OSEntries
		}
		ObjectStore.destroy(table, destroyOptions);
	}

	/**
	 * These hooks do nothing here. Only preDestroyPersistent and postInitializeContentsFromCache
	 * act.
	 */
	public void preFlushContents() {}
	public void preClearContents() {}
	public void postInitializeContents() {}
	public void postPersisted() {}

	/** @exclude */
	public void preFlushContentsToCache() {}

	/** @exclude */
	public void postInitializeContentsFromCache()
	{
		//Fetch the bucket array along with the table
		if(table!=null)
			ObjectStore.fetch(table);
	}

	//Current load factor: the threshold relative to the number of slots
	//(allocated, or still to be allocated for a lazy table)
	private float loadFactor()
	{
		// A lazy table keeps its slot count as a negative nTableEntries. For example, -5 slots
		// with threshold 50 gives a load factor of 10.
		int represented= table==null ? -nTableEntries :  table.length;
		return reorgThreshold/(float)represented;
	}

	//Number of slots for nreq entries at the given load factor: a prime,
	//at least 11 for load factors below 1, otherwise at least 5
	private static int recommendedSlots(int nreq,float targetLoadFactor)
	{
		// The slot count is nreq divided by the load factor, truncated, and passed to
		// Primes.nextPrime. For 50 entries at factor 10 that is 5, and the floor is 5. For 50
		// entries at factor 0.75 it is nextPrime(66), with a floor of 11.
		int nSlots =Math.max( (targetLoadFactor<1.0 ? 11 :5),  Primes.nextPrime( (int)(nreq/targetLoadFactor)));
		return nSlots;
	}

	private void grow()
	{
		float curLoadFactor=loadFactor();
		// This sizes the table for half again the current count at the current load factor. For
		// example, 50 entries at factor 10 asks for slots for 75, and 75/10 = 7 is passed to
		// nextPrime.
		reorg(recommendedSlots(nTableEntries*3/2 ,curLoadFactor),false,curLoadFactor);
	}

	private void reorg(int nSlots,boolean canRecalculate,float targetLoadFactor)
	{
	    // The count, threshold and array all change, so the table is marked dirty even if it has
	    // no entries.
	    dirty(); //always dirty hastable

		// The threshold follows the new slot count, so the load factor survives a resize. For
		// example, 7 slots at factor 10 give a threshold of 70.
		reorgThreshold=(int)(nSlots*targetLoadFactor);

		OSHashtableEntry q,newTable[]=new OSHashtableEntry[nSlots];
		if (table != null)
		{
			for (int i=0;i<table.length;i++) {
				for (OSHashtableEntry p=table[i];p!=null;p=q){
					// The successor must be read before setNext overwrites the link. Entries are
					// pushed onto the head of their new chain, so the order within a chain is not
					// kept.
					q= p.getNext();
					//Recompute the hashcode only when asked to
					if(canRecalculate) p.rehash();
					// The mask clears the sign bit so a negative hashcode still gives a bin from 0
					// up to length-1.
					int newBin=(p.hash & 0x7FFFFFFF)%newTable.length;
					p.setNext(newTable[newBin]);
					newTable[newBin]=p;
				}
			}
			// Only the old array is destroyed. Its entries were relinked into newTable and are
			// kept.
			ObjectStore.destroy(table);
		}
		table = newTable;
	}

	//Used when the hastable is first materialized
	private void allocateLazyTable()
	{
		// The argument and loadFactor() are evaluated while nTableEntries still holds the negated
		// slot count. Resetting it first would break both.
		reorg(-nTableEntries,false,loadFactor());
		nTableEntries=0;	//After creating a lazy table
	}

	//Search for the hash-table entry given the persistent hashcode.  If the entry
	//is found, the entry pointer is returned; otherwise return NULL.
	private OSHashtableEntry findEntry (Object okey) {
		int persistentHashcode = Utilities.persistentHashcode(okey);
		// Callers have already checked table for null. A lazy table must not reach here.
		int bin=(persistentHashcode & 0x7FFFFFFF) % table.length;

		//If an entry can't be fetched, remember the first exception and keep
		//searching.  If no match is found, report that exception.
		ObjectNotFoundException pendingException=null;

		// An entry that cannot be fetched does not end the search, because a later entry in the
		// chain may still match.
		for (OSHashtableEntry entry = table[bin]; entry != null; entry = entry.next) {
			try{
				if(!matchEntry(entry,okey,persistentHashcode))
					continue;
				return entry;
			}catch(ObjectNotFoundException e){
				if(pendingException==null)
					pendingException=e;
			}
		}
		if(pendingException!=null) {
			// This is reached only when nothing matched, so a found key is never hidden by an
			// unrelated missing object.
			throwReferencedObjectNotFoundException(pendingException, true);
		}
		return null;
	}

	private boolean matchEntry(OSHashtableEntry p, Object okey,int persistentHashcode)
	{
		// A persistent entry is fetched before its hash and key are read. key.equals may throw
		// ObjectNotFoundException if the stored key is gone.
		if (ref != null) ObjectStore.fetch(p);
		//Compare hashcodes first, then keys
		if (p.hash == persistentHashcode && okey.equals(p.key)) return true;
		else return false;
	}

	private static void checkNull(Object okey,String paramName, String methodName)
	{
		if(okey==null) throw new NullPointerException("The "+paramName+" argument to OSHashtable."+methodName+" is null.");
	}

	/**
	 * Constructor used by the ObjectStore to create the object before its
	 * contents are initialized.
	 */
	public OSHashtable(ClassInfo ci) {
		// Required constructor.
	}

	/**
	 * Constructs a new, empty <code>OSHashtable</code> with the specified initial
	 * capacity, the default lazy allocation setting and a load factor of <code>10</code>.
	 *
	 * @param	   initialCapacity the initial capacity of the hashtable.
	 */
	public OSHashtable(int initialCapacity) {
		this(initialCapacity, lazyAllocationDefault, loadFactorDefault);
	}

	/**
	 * Constructs a new, empty <code>OSHashtable</code> with the specified initial
	 * capacity and lazy allocation flag, and a load factor of <code>10</code>
	 * (see {@link #OSHashtable(int,boolean,float) OSHashtable}).
	 *
	 * @see #setLazyAllocationDefault
	 * @see #isLazy
	 */
	public OSHashtable(int initialCapacity, boolean lazyallocate) {
		this(initialCapacity, lazyallocate, loadFactorDefault);
	}

	/**
	 * Constructs a new, empty <code>OSHashtable</code> with the specified
	 * capacity, lazy allocation flag, and load factor.
	 * The number of slots is a prime, at least 11 for load factors below
	 * <code>1</code> and at least 5 otherwise.
	 * <p>
	 * If the lazy allocation flag is <code>true</code>, the body of the hashtable
	 * is not allocated until the first <code>put()</code>.
	 *
	 * @param	   initialCapacity the initial capacity of the hashtable.
	 * @param	   lazyAllocate	   <code>true</code> if lazy allocation is to be used.
	 * @param	   loadFactor the ratio of the number of entries to the number of bins at which
	 * 			point the hashtable should be reorged
	 * @exception  IllegalArgumentException if the capacity or the load factor is not positive.
	 */
	public OSHashtable(int initialCapacity,boolean lazyAllocate, float loadFactor) {
	    // Zero and negative capacities are both rejected. A zero load factor would divide by zero
	    // in recommendedSlots.
	    if (initialCapacity <= 0)
		    throw new IllegalArgumentException("OSHashtable initialCapacity");

		if(loadFactor <= 0.0)
			throw new IllegalArgumentException("OSHashtable loadFactor");


		int nSlots=recommendedSlots(initialCapacity,loadFactor);
		// A lazy table stores no array, only the negated slot count and the threshold. For
		// example, capacity 50 at factor 10 gives 5 slots, stored as -5, and a threshold of 50.
		if (lazyAllocate) {
			//remember the slots to allocate (negated) and the threshold
			nTableEntries=-nSlots;
			reorgThreshold=(int)(nSlots * loadFactor);
		}else{
			reorg(nSlots,false,loadFactor);
		}
	}

	/**
	 * Constructs a new, empty <code>OSHashtable</code> with an initial capacity
	 * of 50, the default lazy allocation setting and a load factor of <code>10</code>.
	 */
	public OSHashtable() {
		this(50);
	}
	    /**
     *	Returns the number of objects stored in the hashtable.
     *
     *  @return  the number of keys in this hashtable.
     */
    public int size() {
		fetch();

		// This test comes before the altRep test, so a lazy count is never reported as a size.
		if(nTableEntries<0) return 0;
		if(altRep!=null) return altRep.size();
		return nTableEntries;
    }

	/**
     *  Tests if this hashtable maps no keys to values.
     *
     *  @return  <code>true</code> if this hashtable maps no keys to values;
     *           <code>false</code> otherwise.
     */
    public boolean isEmpty() {
		fetch();
		if(altRep!=null) return altRep.isEmpty();
		// A null table with no altRep is either lazy or never allocated. Either way it holds
		// nothing.
		if(table==null) return true;  //covers lazy case
		return nTableEntries==0;
    }

    /**
     *	Returns an IndexIterator over the keys in the hash table.
     *	If the table is empty, hasNext will return <code>false</code>.
	 */
	public IndexIterator<K> keys() {return keysIterator();}

	/**
     *	Returns an IndexIterator over the keys in the hash table.
     *	If the table is empty, hasNext will return <code>false</code>.
	 */
	public synchronized IndexIterator<K> keysIterator()
	{
		fetch();
		if(altRep!=null) return altRep.keysIterator();
		// A lazy table has no buckets to iterate, so the shared empty iterator is returned.
		if(table==null) return EmptyIterator.theEmptyIterator;

		return new OSHashtableIterator<K>(this,KEYS);
	}

    /**
     * Returns an IndexIterator over the elements in the hash table.
     * If the table is empty, the <code>hasNext</code> method will return <code>false</code>.
     *
     * @see		#isEmpty
     */
    public IndexIterator<V> elements()
    {
 	  return elementsIterator();
    }


	/**
     * Same as {@link #elements()}.
     */
	public synchronized IndexIterator<V> elementsIterator()
	{
 		fetch();
		if(altRep!=null) return altRep.elementsIterator();
		if(table==null) return EmptyIterator.theEmptyIterator;

		return new OSHashtableIterator<V>(this,VALUES);
	}

	/**
	 * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>containsKey</code>
     * method.
     *
     * @param      value   a value to search for.
     * @return     <code>true</code> if some key maps to the
     *             <code>value</code> argument in this hashtable;
     *             <code>false</code> otherwise.
     * @exception  NullPointerException  if the value is <code>null</code>.
     * @see        #containsKey
     */
    public synchronized boolean contains(Object value)
    {
		checkNull(value,"value","contains");
		fetch();

		if(altRep!=null) return altRep.contains(value);
		if(table==null) return false;

		ObjectNotFoundException pendingException=null;

		for (int i = 0 ; i < table.length ; i++) {
		for (OSHashtableEntry e = table[i] ; e != null ; e = e.next) {
			// Entries of a persistent table must be fetched before their element is compared.
			if(ref!=null) ObjectStore.fetch(e);
			try{
				if(e.element.equals(value)) return true;
			}catch(ObjectNotFoundException ex){
				if(pendingException==null)
					pendingException=ex;
				// Unreadable values are skipped. The first failure is reported only if no other
				// entry matches.
				continue;
			}
		}
		}

		//No match found, but an entry could not be checked, so report that
		if(pendingException!=null) {
			// false marks the missing object as a value in the message.
			throwReferencedObjectNotFoundException(pendingException, false);
		}

		return false;
	}

	/**
     * Returns <code>true</code> if an element with the same persistent hashcode
	 * and key exists in this hashtable.
     * @param      key   possible key.
     * @return     <code>true</code> if the element is stored in the hashtable,
     *             <code>false</code> otherwise.
     * @exception  NullPointerException  if the key is <code>null</code>.
     * @see        #contains
     * @see        #get(Object)
     */
    public boolean containsKey(Object key){
    	return containsKey(key,false);
    }


    /**
     * Returns <code>true</code> if an element with the same persistent hashcode
	 * and key exists in this hashtable.
     *
     * @param      key   possible key.
     * @param      evict TRUE means evict the looked-up HashtableEntry afterwards
     * 		   to minimize memory consumption.
     * @return     <code>true</code> if the element is stored in the hashtable,
     *             <code>false</code> otherwise.
     * @exception  NullPointerException  if the key is <code>null</code>.
     * @see        #contains
     */
    public synchronized boolean containsKey(Object key, boolean evict) {

		checkNull(key,"key","containsKey");
		fetch();
		if(altRep!=null) return altRep.containsKey(key);
		if(table==null) return false;

		OSHashtableEntry p=findEntry(key);
		boolean foundMatch=(p!=null);
		// The second evict argument is passed as given.
		if(evict)
			ObjectStore.evict(p,2);

		return foundMatch;
    }


    /**
     * Returns the value to which the persistent hashcode and key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>null</code> if the key is not mapped to any value in
     *          this hashtable.
     * @exception  NullPointerException  if the key is <code>null</code>.
     * @see     #put
     * @see		#containsKey
     */
    public V get(Object key)
    {
    	return get(key,false);
    }

	/**
     * Returns the value to which the persistent hashcode and key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable.
     * @param   evictIfFound TRUE means evict the HashtableEntry to minimize memory consumption
     * 			if a match was found.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>null</code> if the key is not mapped to any value in
     *          this hashtable.
     * @exception  NullPointerException  if the key is <code>null</code>.
     * @see     #put
     * @see		#containsKey
     */
    public synchronized  V get(Object key,boolean evictIfFound)
    {
		checkNull(key,"key","get");
    	fetch();
		if(altRep!=null) return altRep.get(key);
		if(table==null) return null;

		OSHashtableEntry entry=findEntry(key);

		if (entry==null ) { return null;	}

		//Copy the element out before the entry may be evicted
		Object element = entry.element;

		if(evictIfFound)
			ObjectStore.evict(entry,2);
		return (V)element;
    }

	/**
     * Returns the key stored in this hashtable that is equal to the given key.
     *
     * @param   key   a key in the hashtable for which our hash-table should find the equivalent.
     * @return  the key in the table that is equal to the given key;
     *          <code>null</code> if there is no such key in this hashtable.
     * @exception  NullPointerException  if the key is <code>null</code>.
     * @see     #put
     * @see		#containsKey
     * @see		#get
     */
    public K getKey(Object key)
    {
    	return getKey(key,false);
    }

	/**
     * Returns the key stored in this hashtable that is equal to the given key.
     *
     * @param   key   a key in the hashtable for which our hash-table should find the equivalent.
     * @param   evictIfFound TRUE means evict the HashtableEntry if a match was found.
     * @return  the key in the table that is equal to the given key;
     *          <code>null</code> if there is no such key in this hashtable.
     * @exception  NullPointerException  if the key is <code>null</code>.
     * @see     #put
     * @see		#containsKey
     * @see		#get
     */
    public synchronized  K getKey(Object key,boolean evictIfFound)
    {
		checkNull(key,"key","getKey");
    	fetch();
		if(altRep!=null) return altRep.getKey(key);
		if(table==null) return null;

		OSHashtableEntry entry=findEntry(key);

		if (entry==null ) { return null;	}
		Object keyRep = entry.key;

		if(evictIfFound)
			ObjectStore.evict(entry,2);
		return (K)(keyRep);
    }

	/**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable.  For the key, the persistent hashcode
     * is stored.	Neither the key nor the value can be
     * <code>null</code>.
     *
     *   <p> The value can be retrieved by calling the <code>get</code> method
     * with a key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value of the specified key in this hashtable,
     *             or <code>null</code> if it did not have one.
     * @exception  NullPointerException  if the key or value is
     *               <code>null</code>.
     * @see     java.lang.Object#equals
     * @see     #get
     */
    synchronized public V put(K key, V value)
    {
		checkNull(key,"key","put");
		checkNull(value,"value","put");

		fetch();
		if(altRep!=null)
			return altRep.put(key,value);

		// The first put on a lazy table allocates it with the slot count recorded at construction
		// or by resize.
		if(table==null) allocateLazyTable();

		int persistentHashcode = Utilities.persistentHashcode(key);
		int bin=(persistentHashcode & 0x7FFFFFFF) % table.length;
		Object previousValue = null;
		ObjectNotFoundException pendingException=null;

		for (OSHashtableEntry entry = table[bin] ; entry != null ; entry = entry.next) {
			boolean entryMatched=false;
			try{
				entryMatched=matchEntry(entry,key,persistentHashcode);
			}catch(ObjectNotFoundException e){
				if(pendingException==null)
					pendingException=e;
				//There might be a later match, so continue the search.
			}
			// A match replaces the element in place. The count and the chain do not change, and
			// the entry is dirtied first because it is persistent.
			if(entryMatched) {
				if(ref != null)
					ObjectStore.dirty(entry);
				previousValue=entry.element;

				entry.element = value;

				return (V)previousValue;
			}
		}
		//No match found, but an entry could not be checked, so report that
		if(pendingException!=null) {
			// A key that could not be compared might be this key, so no new entry is added and the
			// missing object is reported.
			throwReferencedObjectNotFoundException(pendingException, true);
		}
		// Creates the new entry.
		// Is it time to grow the hashtable?
		if	(nTableEntries >= reorgThreshold) {
			grow();
			// The bin must be recomputed because grow() changed table.length.
			bin=(persistentHashcode & 0x7FFFFFFF) % table.length;	//recompute slot (it will change after a grow())
		}

		dirty();
		// nTableEntries can only be incremented here because allocateLazyTable has already turned
		// a negative lazy count into 0.
		nTableEntries++;
		OSHashtableEntry newEntry = new OSHashtableEntry(key, value,persistentHashcode);

		OSHashtableEntry q=table[bin];

		//	Add { key, value element }
		if (q != null) {
			if(ref!=null) ObjectStore.dirty(q); //lock slot head
			// The new entry goes after the chain head rather than before it. Only the head entry
			// is written, and the bucket array is left alone unless the bin was empty.
			newEntry.next = q.next;
			q.next = newEntry;
		}else { //start a new chain
			if(ref!=null) ObjectStore.dirty(table);
			newEntry.next = null;
			table[bin] = newEntry;
		}

		return null;
    }

	/**
     * Removes the entry with the given key from this hashtable.
     * @param   key   a key in the hashtable.
     * @return  the value to which the key was mapped in the hashtable; or
     *          <code>null</code> if the key did not have a mapping.
     * @exception  NullPointerException  if the key is <code>null</code>.
     *
     * <p><b>Additional</b>: if <code>ObjectNotFoundExceptions</code> were seen
     * during an unsuccessful search, a <code>ReferencedObjectNotFoundException</code>
     * describing the first one is thrown.
     */
    synchronized public V remove(Object key)
    {
	    checkNull(key,"key","remove");
   		fetch();
		if(altRep!=null) return altRep.remove(key);
		if(table==null) return null; //Covers lazy case

		int persistentHashcode = Utilities.persistentHashcode(key);
		int bin=(persistentHashcode & 0x7FFFFFFF) % table.length;

		ObjectNotFoundException pendingException=null;

		// last trails entry by one, so a match can be unlinked either from the array slot or from
		// the previous entry.
		for (OSHashtableEntry entry = table[bin], last=null ; entry != null ; last = entry, entry = entry.getNext()) {
			boolean entryMatched=false;
			try{
				entryMatched=matchEntry(entry,key,persistentHashcode);
			}catch(ObjectNotFoundException e){
				if(pendingException==null)
					pendingException=e;
				//There might be a later match, so continue the search.
			}
			if(entryMatched) {
				Object previousValue = entry.element;

				// When the head is removed, the bucket array itself changes and must be dirtied.
				// Otherwise only the previous entry changes.
				if(last==null) {
					if(ref!=null) ObjectStore.dirty(table);
					table[bin]=entry.next;
				}else{
					if(ref!=null) ObjectStore.dirty(last);
					last.next = entry.next;
				}

				// The entry object is destroyed. Its key and element are not.
				ObjectStore.destroy(entry);

				dirty();
				nTableEntries--;
				return (V)previousValue;
			}
		}

		//No match found, but an entry could not be checked, so report that
		if(pendingException!=null) {
			throwReferencedObjectNotFoundException(pendingException, true);
		}
		return null;

    }

    /**
     * Removes at most one entry that maps to the given value.
	 *
     * @param   value   a value to search for and remove.
     * @return  <code>true</code> if some key matched the specified
     *          value and was removed from the hashtable;
     *          <code>false</code> if no such key matches the specified value.
     *
     */
    synchronized public boolean removeValue(Object value)
    {
    	checkNull(value,"value","removeValue");

		fetch();
		if(altRep!=null) return altRep.removeValue(value);
		if(table==null) return false; //Covers lazy case

		ObjectNotFoundException pendingException=null;
		//If we can't find the value after an exhaustive search of the hashtable, then
		//we need to throw this pending exception back

		chainloop:for (int bin=0;bin<table.length;bin++) {

			// Despite its name, previousValue holds the entry before checkd, not a value.
			OSHashtableEntry previousValue = null;
			OSHashtableEntry checkd=table[bin];

			scanloop:while (checkd != null) {
				if(ref!=null) ObjectStore.fetch(checkd);
				try{
					// Only the first matching entry in the whole table is removed. A match still
					// returns true even if an earlier entry could not be read.
					if(checkd.element.equals(value)) break scanloop; //found Entry
				}catch(ObjectNotFoundException e){
					if(pendingException==null) pendingException=e;
				}
				// not a match, try the next entry
				previousValue = checkd;
				checkd	 = checkd.next;
			}

			// checkd is null only when the chain ended without a match.
			if(checkd==null) continue chainloop;

			if(previousValue==null) {
				//the head of the chain matched
				if(ref!=null) ObjectStore.dirty(table);
				table[bin] = checkd.next;
			} else { //Found match in the chain
				if(ref!=null) ObjectStore.dirty(previousValue);

				previousValue.next = checkd.next;
			}

			ObjectStore.destroy(checkd);
			dirty();
			nTableEntries--;
			return true;
		}

		if(pendingException!=null) {
			throwReferencedObjectNotFoundException(pendingException, false);
		}
	    return false;
	}


	/**
	 * Removes all keys and elements from this hashtable.
	 */
	synchronized public void clear() {
		// The table is dirtied before the altRep and lazy checks, so it is marked even when
		// nothing is removed.
		dirty();
		if(altRep!=null)
		{
			altRep.clear();
			return;
		}
		if(table==null) return; //lazy case

		if(ref!=null) ObjectStore.dirty(table);
		for (int bin=0;bin<table.length;bin++) {
			if(table[bin]!=null)
				table[bin].destroyChain(DestroyOptions.DETECT_DANGLING_REFERENCES);

			table[bin]=null;
		}
		//The slot array keeps its size
		nTableEntries=0;
	}


	/**
	 * altRep is not consulted here. Only entries in this table's own buckets are examined.
	 */
	public synchronized void clearDestroyed() {
		fetch();
		if(table==null) return;

		//Keep track of the previous entry so that entries whose key or
		//value was destroyed can be cut out of the chain
        for (int bin=0;bin<table.length;bin++) {
			OSHashtableEntry currEntry, previousEntry=null,nextEntry;

			for (currEntry=table[bin];currEntry!=null;currEntry=nextEntry) {
				if(ref!=null) ObjectStore.fetch(currEntry);
				// The successor is saved before the current entry may be destroyed.
				nextEntry = currEntry.next;
				//Now check the key or value for dangling reference
				if(!objectIsDestroyed(currEntry.key) && !objectIsDestroyed(currEntry.element)) {
					// previousEntry advances only past kept entries, so several destroyed entries
					// in a row are cut out together.
					previousEntry=currEntry;
				}else{
					if (previousEntry==null){
						if(ref!=null) ObjectStore.dirty(table);
						table[bin]=nextEntry;
					}else {
						previousEntry.setNext( nextEntry);
					}
					ObjectStore.destroy(currEntry);

					dirty();
					nTableEntries--;
				}
			}
		}
	}



	/**
	 * Rebuckets the hashtable with recomputed persistent hash-codes.
	 *
	 * <p>This operation should only be called when the hashcodes of the
	 * keys in the hashtable have changed.
	 * <p>
	 * If the <code>Hashtable</code> is lazy, then this method does nothing.
	 * <p>
	 * <code>rehash()</code> relocates all elements in the table but does not
	 * change the size of the table.
	 *
	 * @see	 		#resize
	 */
   synchronized public void rehash() {
		fetch();
		if(table==null) return; //Lazy case
		// The length and load factor stay the same. Only the hashcodes are recomputed and the
		// entries rebucketed.
		reorg(table.length,true,loadFactor());
	}


	/**
	 * Resizes the hashtable for the given capacity (or the current size, if larger).
	 * A lazy table only records the new number of slots and its threshold.  An allocated table is
	 * reorganized if the recommended number of slots is below 2/3 or above 3/2
	 * of the current number.
	 *
	 * @exception  IllegalArgumentException if the capacity is negative.
	 */
	synchronized public void resize(int newCapacity) {
		if(newCapacity<0)
			throw new IllegalArgumentException("negative newCapicity");
		fetch();
		// The current size is a lower bound, so a table is never resized below its contents.
		int preferredSize=recommendedSlots(Math.max(newCapacity,size()),loadFactor());

		if(table==null) { //lazy case, record the size and the threshold at the same load factor
			reorgThreshold=(int)(preferredSize*loadFactor());
			nTableEntries=-preferredSize;
		} else
			if(preferredSize<table.length*2/3 || preferredSize>table.length*3/2)
				reorg(preferredSize,false,loadFactor());
	}

	/**
	 *	Sets the load factor, the ratio of entries to slots at which the
	 *	hashtable grows.  An allocated table is reorganized if its threshold changes.
	 *
	 *	@exception  IllegalArgumentException if the load factor is not positive.
	 */
	synchronized public void setLoadFactor(float newTargetLoadFactor) {
		if(newTargetLoadFactor<=0) throw new IllegalArgumentException("loadFactor <= 0");
		fetch();

		// A lazy table only records the new threshold. An allocated one is reorged at the same
		// length only when the integer threshold actually changes.
		if(table==null)
			reorgThreshold=(int)(-nTableEntries * newTargetLoadFactor);
		else
			if(reorgThreshold!=(int)(table.length*newTargetLoadFactor))
				reorg(table.length,false,newTargetLoadFactor);
	}



	/**
	 * Creates a copy of this Hashtable with copies of the bucket array and its entries.
	 * The keys and elements themselves are not cloned.
	 */
	public synchronized Object clone()
	{
		fetch();
		try {
			// super.clone copies fields shallowly. The copy would share the bucket array and
			// altRep, so both are replaced below.
			OSHashtable c=(OSHashtable)super.clone();

			if(altRep !=null)
				c.altRep = (OSDictionary)altRep.clone();
			else if(table!=null) {
				//copy the array itself and clone the hashtable entries
				c.table = new OSHashtableEntry[table.length];
				for(int i=0;i<table.length;i++)
					if(table[i]!=null) c.table[i]=(OSHashtableEntry)table[i].clone();
			}
			return c;
		}catch(CloneNotSupportedException ex) {
			throw new com.zenvenix.FatalInternalException("Attempt to clone OSHashtable failed");
		}
	}


	/**
	 * Returns a string that describes the Hashtable.
	 * <p>
	 * This appends all key-element pairs one after another, each
	 * in its own brackets, e.g. [[abc,def][xyz,fed]].
	 *
	 * @return  a string representation of this hashtable.
	 */
	synchronized public String toString() {
		fetch();
		if(altRep!=null) return altRep.toString();

		Iterator vi=keysIterator();
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		while(vi.hasNext()) {
			Object key=vi.next();
			ObjectStore.fetch(key);
			// Each element is looked up with get, so a missing object raises the usual
			// ReferencedObjectNotFoundException.
			Object val=this.get(key);
			ObjectStore.fetch(val);
			buf.append("[");
			buf.append( key.toString());
			buf.append( ",");
			// A table that holds itself as a value prints "this" to avoid endless recursion.
			if(val==this)
				buf.append("this");
			else
				buf.append( val.toString());
			buf.append("]");
		}
		buf.append("]");
		return buf.toString();
	}



	/**
	 * A null reference counts as destroyed, as does one whose fetch fails.
	 */
	private boolean objectIsDestroyed(Object oid) {
		if(oid !=null)
			try { ObjectStore.fetch(oid); return false; }
			catch (ObjectNotFoundException x) { }
		return true;
	}


	private static void throwReferencedObjectNotFoundException(ObjectNotFoundException ex,boolean key)
	{
			// The original stack trace is copied into the message, because the new exception
			// carries no cause.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			ex.printStackTrace(pw);
			pw.flush();
			String s = (key?"key":"value");

			// This method always throws. The returns after its callers are not reached when it is
			// called.
			throw new ReferencedObjectNotFoundException("A " + s + " object referenced by this OSHashtable was "+
						"was not found.  This object may have been destroyed by an "+
						"earlier operation.  You can use the clearDestroyed() method to "+
				 		"clear any entries from this OSHashtable which reference " +
						"destroyed objects.\n" +
				 		"Stack trace at point of original failure:\n" +
				 		"*****************************************\n" +
				 		baos +
				 		"*****************************************\n");
	}



	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException{
		// Serialization reads fields directly, so every entry must already be fetched.
		if(Persistent.hasReadBarrier(this))
			throw new ObjectStoreException("OSHashtable.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
		// The stream layout is slot count, entry count, threshold, altRep, then key and element
		// pairs. readObject reads them in this order.
		out.writeInt( table!=null ? table.length : 0);
		//Negative for a lazy table
		out.writeInt(nTableEntries);
		out.writeInt(reorgThreshold);
		out.writeObject( altRep);
		if(table==null) return;
		int count=0;  //checked against the cached count below
		for (int bin=0;bin<table.length;bin++) {
			for (OSHashtableEntry p=table[bin];p!=null;p=p.next) {
				out.writeObject( p.key);
				out.writeObject( p.element);
				count++;
			}
		}
		// A mismatch means some chain could not be walked fully, which indicates entries not
		// fetched.
		if (count!=nTableEntries)
			throw new ObjectStoreException("OSHashtable.writeObject() seems to have been invoked without a preceding call to ObjectStore.deepFetch(), since its cached element count ("+nTableEntries+") != computed count ("+count+")");
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,java.lang.ClassNotFoundException
	{
		int nSlots=in.readInt();
		int nEntries=in.readInt();
		reorgThreshold=in.readInt(); //set before the entries are put back
		altRep = (OSDictionary) in.readObject();

		// Entries are reinserted with put, so hashcodes are recomputed and bins rebuilt rather
		// than copied. A negative count restores a lazy table unchanged.
		if(nEntries>=0) {
			table=new OSHashtableEntry[nSlots];
			nTableEntries=0;//counted up again by put()
			for (int i=0;i<nEntries;i++){
		    	put( (K) in.readObject(), (V) in.readObject());
			}
		}else
			nTableEntries=nEntries;
	}


	/**
	 * This affects only tables constructed afterwards without an explicit flag.
	 */
	static public  void setLazyAllocationDefault(boolean b)
	{
		lazyAllocationDefault=b;
	}


	static public  boolean getLazyAllocationDefault() {return lazyAllocationDefault;}

	/**
	 * True whenever no bucket array exists, including tables that delegate to altRep.
	 */
	public boolean isLazy() {return table==null;}

	/** Return true if the hashtable contains an element with this value */
	public boolean containsValue(Object value) {return contains(value);}

	/**
     * Copies all of the mappings from the specified Map to this Map
     *
     * @param map Mappings to be stored in this map
     * @exception  NullPointerException  the specified map is null.
     */
    synchronized public void putAll(Map<? extends K, ? extends V> map)
    {
    	// Each pair goes through put, so a null key or value stops the copy partway and leaves the
    	// earlier pairs in place.
    	for (Map.Entry me:map.entrySet()) put((K)me.getKey(), (V)me.getValue());
    }

    /**
     * {@inheritDoc}
     */
    synchronized public Set<K> keySet()
    {
    	//The view writes removals through to the hashtable
		if(altRep!=null) return altRep.keySet();

		// The view is backed by this table, not a copy.
		return new OSHashtableSetView<K>(this,KEYS);
	}

    /**
     * {@inheritDoc}
     */
    synchronized public Collection<V> values()
    {
		//The view writes removals through to the hashtable
		if(altRep!=null) return altRep.values();

		return (Collection<V>)new OSHashtableCollectionView<V>(this,VALUES);

    }

    /**
     * {@inheritDoc}
     */
    synchronized public Set<Map.Entry<K, V>> entrySet()
    {
 		//The view writes removals through to the hashtable
		if(altRep!=null) return altRep.entrySet();

 		return (Set<Map.Entry<K, V>>)new OSHashtableSetView<Map.Entry<K, V>>(this,ENTRIES);
    }

    /**
     * This is the same as entrySet.
     */
    synchronized public Set<Map.Entry<K, V>> entries()
    {
		return entrySet();
    }
}
