/*
 * Walks an OSHashBag key by key, returning each key as many times as its stored count. It records
 * the bag's modification tick when created and checks it before every call, so a change made other
 * than through this iterator raises ConcurrentModificationException.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

class OSHashBagIterator<E> implements Iterator<E> {
    private OSHashBag<E> theBag;
    private Iterator<E> hashIter;
    private int countRemaining;
    private Object currentObject;
    private boolean removed;
    private int modificationTick;

    OSHashBagIterator(OSHashBag<E> theBag) {
	this.theBag = theBag;
	this.hashIter = this.theBag.keyIterator();
	currentObject = null;
	countRemaining = 0;
	// Starting as true makes remove before the first next throw IllegalStateException.
	removed = true;
	modificationTick = theBag.getTick();
    }


    public boolean hasNext() {
	checkTick();
	if (countRemaining > 0) {
	    return true;
	}
	return hashIter.hasNext();

    }

    public E next() {
	checkTick();
	if (countRemaining > 0) { // more to go on the current object
	    countRemaining--;
	}
	else {
	    currentObject = hashIter.next();
	    // A key with count 3 sets this to 2, so the next two calls return the same key before the
	    // key iterator advances.
	    countRemaining = (theBag.duplicateCount(currentObject) - 1);
	    // countRemaining == # of repeats minus the one we're returning this time
	}
	removed = false;
	return (E) currentObject;
    }
    public void remove() {
	checkTick();
	if (removed) {
	    throw new IllegalStateException("OSHashBagIterator.remove");
	}
	removed = true;
	theBag.remove(currentObject);
	// recompute modification tick since the above call incremented it
	modificationTick = theBag.getTick();
    }

    private void checkTick() {
	if (modificationTick != theBag.getTick()) {
	    throw new ConcurrentModificationException("OSHashBag modified while iterating");
	}
    }
}
