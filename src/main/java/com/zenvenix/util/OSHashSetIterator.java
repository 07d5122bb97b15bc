/*
 * Iterates the keys of an OSHashSet, recording its modification tick at creation and checking it
 * before each call, so changes made other than through this iterator raise
 * ConcurrentModificationException.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

class OSHashSetIterator<E> implements Iterator<E> {
    private OSHashSet<E> theSet;
    private Iterator hashIter;
    private Object currentObject;
    private boolean removed;
    private int modificationTick;

    OSHashSetIterator(OSHashSet<E> theSet) {
	this.theSet = theSet;
	this.hashIter = this.theSet.keyIterator();
	currentObject = null;
	// Starting as true makes remove before any next, or a second remove after one next, throw
	// IllegalStateException.
	removed = true;
	modificationTick = theSet.getTick();
    }


    public boolean hasNext() {
	checkStale();
	return hashIter.hasNext();
    }

    public E next() {
	checkStale();
	removed = false;
	currentObject = hashIter.next();
	return (E) currentObject;
    }

    public void remove() {
	checkStale();
	if (removed) {
	    throw new IllegalStateException("OSHashSetIterator.remove");
	}
	removed = true;
	theSet.remove(currentObject);
	// recompute modification tick since the above call incremented it
	modificationTick = theSet.getTick();
    }

    private void checkStale() {
	if (modificationTick != theSet.getTick()) {
	    throw new ConcurrentModificationException("OSHashSet modified while iterating");
	}
    }
}
