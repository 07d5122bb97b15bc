package com.zenvenix.imp;

/**
 * The object table's map from object references to objects. Each bucket is the reference itself
 * and holds its object weakly; buckets are found by equal references and chained through next.
 */
public class WeakValueCache extends WeakCache {

    public WeakValueCache(ObjectManager om, int size) {
	super(om, size);
	table = new HashBucket[Primes.nextPrime(size)];
	reorgThreshold = table.length * 7;
    }

    Object getKey(HashBucket e) {
	return e.getKey();
    }

    Object getElement(HashBucket e) {
	return e.getElement();
    }

    HashBucket getNext(HashBucket e) {
	return e.getNext();
    }

    HashBucket getOtherNext(HashBucket e) {
	return e.getNext2();
    }

    void setNext(HashBucket e, HashBucket nextEntry) {
	e.setNext(nextEntry);
    }

    int getHash(HashBucket e) {
	return e.getKey().hashCode();
    }

    int computeHashCode(Object key) {
	return key.hashCode();
    }

    boolean compareKeys(Object k1, Object k2) {
	return k1.equals(k2);
    }

    HashBucket findBucket(Object key) {
	for (HashBucket e = table[slotIndex(computeHashCode(key))]; e != null; e = e.getNext()) {
	    if (compareKeys(key, e.getKey())) {
		return e;
	    }
	}
	return null;
    }
}
