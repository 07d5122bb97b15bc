package com.zenvenix.imp;

import com.zenvenix.Cluster;
import com.zenvenix.Placement;

/**
 * Remembers the persistent string objects stored in the current transaction, so that an equal
 * string stored again into the same cluster reuses the reference instead of creating another
 * string. Entries are StringPoolEntry objects chained per hash slot, newest first; the pool holds
 * at most maxEntries strings and, when full, drops the oldest entry of the slot being filled (or of
 * the next slot that has one). reset empties the pool at each transaction start.
 */
class PersistentStringPool {

    private final StringPoolEntry[] table;
    private final int maxEntries;
    private int count;
    private int evictRover;

    /** Lookup key; its reference is mutated to the cluster searched for. */
    private final StringPoolEntry probe;

    PersistentStringPool(int maxEntries, ObjectManager om) {
	this.maxEntries = Math.max(maxEntries, 1);
	table = new StringPoolEntry[Primes.nextPrime(this.maxEntries)];
	probe = new StringPoolEntry(null, om.objRefFactory.createMutating());
    }

    private int slot(StringPoolEntry key) {
	return (key.hashCode() & 0x7fffffff) % table.length;
    }

    private StringPoolEntry lookup(StringPoolEntry key) {
	for (StringPoolEntry e = table[slot(key)]; e != null; e = e.next) {
	    if (e.equals(key)) {
		return e;
	    }
	}
	return null;
    }

    private void unlink(StringPoolEntry e, int s) {
	if (e.prev != null) {
	    e.prev.next = e.next;
	} else {
	    table[s] = e.next;
	}
	if (e.next != null) {
	    e.next.prev = e.prev;
	}
	e.next = e.prev = null;
	count--;
    }

    private void linkFirst(StringPoolEntry e, int s) {
	e.prev = null;
	e.next = table[s];
	if (e.next != null) {
	    e.next.prev = e;
	}
	table[s] = e;
	count++;
    }

    /** Removes and returns the oldest entry of slot s, or of the next slot holding one. */
    private StringPoolEntry evict(int s) {
	if (table[s] == null) {
	    for (int i = 0; i < table.length && table[evictRover] == null; i++) {
		evictRover = (evictRover + 1) % table.length;
	    }
	    s = evictRover;
	}
	StringPoolEntry last = table[s];
	while (last.next != null) {
	    last = last.next;
	}
	unlink(last, s);
	return last;
    }

    /** Returns the reference of a string equal to str stored in the given cluster, or null. */
    ObjectReference find(String str, Cluster cluster) {
	probe.set(str, cluster);
	StringPoolEntry e = lookup(probe);
	probe.string = null;
	if (e == null) {
	    return null;
	}
	if (ObjRefUtils.isStale(e.objRef) || ObjRefUtils.isDestroyed(e.objRef)) {
	    unlink(e, slot(e));
	    return null;
	}
	return e.objRef;
    }

    /** Records objRef as the persistent copy of str in objRef's cluster. */
    void put(String str, ObjectReference objRef) {
	Placement place = objRef.getPlacement();
	if (place == null) {
	    return;
	}
	probe.set(str, place);
	StringPoolEntry e = lookup(probe);
	probe.string = null;
	if (e != null) {
	    e.objRef = objRef;
	    return;
	}
	StringPoolEntry entry = new StringPoolEntry(str, objRef);
	int s = slot(entry);
	if (count >= maxEntries) {
	    evict(s);
	}
	linkFirst(entry, s);
    }

    /** Forgets str when it is stored as objRef, for example when that string is destroyed. */
    void remove(String str, ObjectReference objRef) {
	Placement place = objRef == null ? null : objRef.getPlacement();
	if (str == null || place == null) {
	    return;
	}
	probe.set(str, place);
	int s = slot(probe);
	for (StringPoolEntry e = table[s]; e != null; e = e.next) {
	    if (e.equals(probe) && e.objRef.equals(objRef)) {
		unlink(e, s);
		break;
	    }
	}
	probe.string = null;
    }

    /** Empties the pool. */
    void reset() {
	for (int i = 0; i < table.length; i++) {
	    for (StringPoolEntry e = table[i], next; e != null; e = next) {
		next = e.next;
		e.next = e.prev = null;
	    }
	    table[i] = null;
	}
	count = 0;
	evictRover = 0;
    }
}
