package com.zenvenix.imp;

/**
 * The object table's map from objects that are not IPersistent to their references. The same
 * buckets as in the WeakValueCache are used: the key is the bucket's weakly held object, compared
 * by identity, the element is the bucket (the reference) itself, and the chain runs through next2.
 */
public class WeakKeyCache extends WeakCache {

    public WeakKeyCache(ObjectManager om, int size) {
	super(om, size);
	table = new HashBucket[Primes.nextPrime(size)];
	reorgThreshold = table.length * 7;
    }

    Object getKey(HashBucket e) {
	return e.getElement();
    }

    Object getElement(HashBucket e) {
	return e;
    }

    HashBucket getNext(HashBucket e) {
	return e.getNext2();
    }

    HashBucket getOtherNext(HashBucket e) {
	return e.getNext();
    }

    void setNext(HashBucket e, HashBucket nextEntry) {
	e.setNext2(nextEntry);
    }

    int getHash(HashBucket e) {
	return System.identityHashCode(e.getElement());
    }

    int computeHashCode(Object key) {
	return System.identityHashCode(key);
    }

    boolean compareKeys(Object k1, Object k2) {
	return k1 == k2;
    }

    HashBucket findBucket(Object key) {
	for (HashBucket e = table[slotIndex(computeHashCode(key))]; e != null; e = e.getNext2()) {
	    if (compareKeys(key, e.getElement())) {
		return e;
	    }
	}
	return null;
    }
}
