package com.zenvenix.imp;

/**
 * A pool of reusable PoolElements, kept on a free list linked through getNext. get reuses the
 * first free element whose array holds the size asked for, and otherwise makes a new one with the
 * factory. The limit caps the bytes of elements handed out and not yet returned: past it a request
 * that may fail gets null, and a request that may not fail is still served unless soft allocation
 * is disabled. Returned elements are kept while the free list stays within the limit.
 */
public class Pool {

    /** Makes the elements of a pool. */
    public interface Factory {
	PoolElement create(Object auxData);
    }

    private final Factory factory;
    private final int limit;
    private final boolean disableSoftAllocation;

    private PoolElement freeList;
    private int bytesInUse;
    private int bytesFree;

    public Pool(Factory factory) {
	this(factory, Integer.MAX_VALUE, false);
    }

    public Pool(Factory factory, int limit, boolean disableSoftAllocation) {
	this.factory = factory;
	this.limit = limit;
	this.disableSoftAllocation = disableSoftAllocation;
    }

    /**
     * Returns an element of at least size bytes bound to auxData, or null when the limit is reached
     * and mayFail is true (or soft allocation is disabled).
     */
    public synchronized PoolElement get(Object auxData, int size, boolean mayFail) {
	if ((long)bytesInUse + size > limit && (mayFail || disableSoftAllocation)) {
	    return null;
	}
	PoolElement prev = null;
	for (PoolElement e = freeList; e != null; prev = e, e = e.getNext()) {
	    if (e.getSize() >= size) {
		if (prev == null) {
		    freeList = e.getNext();
		} else {
		    prev.setNext(e.getNext());
		}
		e.setNext(null);
		bytesFree -= e.getSize();
		e.setAuxData(auxData);
		e.setSize(size);
		bytesInUse += e.getSize();
		return e;
	    }
	}
	PoolElement e = factory.create(auxData);
	e.initialize(size);
	e.setSize(size);
	bytesInUse += e.getSize();
	return e;
    }

    /** Takes an element back; it is dropped when keeping it would pass the limit. */
    public synchronized void ret(PoolElement e) {
	int size = e.getSize();
	bytesInUse -= size;
	if (bytesInUse < 0) {
	    bytesInUse = 0;
	}
	if ((long)bytesFree + size <= limit) {
	    e.setNext(freeList);
	    freeList = e;
	    bytesFree += size;
	}
    }

    /** Drops every free element. */
    public synchronized void clear() {
	for (PoolElement e = freeList; e != null; ) {
	    PoolElement next = e.getNext();
	    e.setNext(null);
	    e = next;
	}
	freeList = null;
	bytesFree = 0;
    }
}
