package com.zenvenix.util;

import com.zenvenix.NoSessionException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

//Collection view of the keys, values or entries of an OSHashtable
@SuppressWarnings("unchecked")
class OSHashtableCollectionView<E> extends OSAbstractCollection<E>  {
	int viewWhat;
	OSHashtable hashtable;

	OSHashtableCollectionView(OSHashtable ht,int viewWhat) {
		hashtable=ht;
		this.viewWhat=viewWhat;
	}

    public int size() {return hashtable.size();}

	public synchronized boolean contains(Object o) {
		switch (viewWhat) {
		// containsKey throws NullPointerException for a null key, as the table does.
		case OSHashtable.KEYS:  		return hashtable.containsKey(o);
		case OSHashtable.VALUES:		return hashtable.contains(o);
		case OSHashtable.ENTRIES:		if(!(o instanceof Map.Entry)) return false;
										Map.Entry e=(Map.Entry)o;
										// An entry matches only if its key is present and its
										// value equals the stored one. A null entry value throws
										// NullPointerException.
										return hashtable.containsKey(e.getKey()) && e.getValue().equals(hashtable.get(e.getKey()));
		}
		return false;
	}

    //The iterator works on the original hashtable rather than on a copy
	public synchronized Iterator<E> iterator() 	{
	    // The table field is read directly, so the hashtable is fetched first.
	    hashtable.fetch();
		if (hashtable.table == null) return EmptyIterator.theEmptyIterator;
      	return new OSHashtableIterator<E>(hashtable, viewWhat);
    }

	/**
     * Removes the entry for this object if present (optional operation).
     *
     * @param o object to be removed from this set, if present.
     * @return true if the set contained the specified object.
     */
    public synchronized boolean remove(Object o) {
		switch (viewWhat) {
		// Values are never null, so a non-null result means a mapping was removed.
		case OSHashtable.KEYS:  		return hashtable.remove(o)!=null;
		case OSHashtable.VALUES:		return hashtable.removeValue(o);
		case OSHashtable.ENTRIES:		if(!(o instanceof Map.Entry)) return false;
										Map.Entry e=(Map.Entry)o;
										// The entry is removed only when both key and value match.
										// A matching key with another value is left in place.
										if(hashtable.containsKey(e.getKey()) && e.getValue().equals(hashtable.get(e.getKey()))){
											hashtable.remove(e.getKey());
											return true;
										}else
											return false;

 		}
		return false;


    }
    public void clear() {
    	hashtable.clear();
    }
    public synchronized boolean equals(Object obj) {
    	if (this == obj)
    	    return true;
    	if (!(obj instanceof Collection))
			return false;
    	Collection c = (Collection) obj;
		// Equal size plus containment of every member of c counts as equality.
		return c.size() == hashtable.size() && this.containsAll(c);
    }

   // Sum of the hash codes of the members; a NoSessionException is ignored
   // if the com.zenvenix.debugHashCodes system property is set
   public synchronized int hashCode() {
   	int h = 0;
   	try {
   		Iterator i = iterator();
   		while (i.hasNext())
   			h += i.next().hashCode();
   	} catch (NoSessionException x) {
		// Only with the debug property set does a missing session leave a partial sum instead of
		// throwing.
		if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) throw x;
   	}
   	return h;
   }

}
