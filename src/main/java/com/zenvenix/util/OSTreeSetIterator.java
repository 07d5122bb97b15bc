/*
 * Iterates an OSTreeSet through either its B-tree or an index iterator, holding the set's read
 * lock around hasNext and next and its write lock around remove. remove needs the element that
 * next last returned so it can also drop it from the set's secondary index.
 */
package com.zenvenix.util;

import java.util.Iterator;

/**
 * Iterator for OSTreeSet class.
 *
 */

public class OSTreeSetIterator<E> implements Iterator<E> {
  protected OSTreeSet<E> tset;
  protected Iterator iter;            // may be either BTreeIterator or IndexIterator

  /**
   * Set by each next call and handed to the secondary index on remove.
   */
  protected Object lastObject;        // necessary for index maintenance


  OSTreeSetIterator(OSTreeSet<E> tset, BTreeIterator iter) {
    this.tset = tset;
    this.iter = iter;
    lastObject = null;
  }

  OSTreeSetIterator(OSTreeSet<E> tset, IndexIterator iter) {
    this.tset = tset;
    this.iter = iter;
    lastObject = null;
  }

  public boolean hasNext() {
    try {
      tset.lock.readLock().acquire();
      return iter.hasNext();
    }
    finally {
      tset.lock.readLock().release();
    }
  }

  public E next() {
    try {
      tset.lock.readLock().acquire();
      lastObject = iter.next();
      return (E) lastObject;
    }
    finally {
      tset.lock.readLock().release();
    }
  }

  public void remove() {
    try {
      tset.lock.writeLock().acquire();
      // Both removals run under one write lock, so readers never see the element gone from the
      // tree but still indexed.
      iter.remove();
      tset.removeFromSecondaryIndexInternal(lastObject);
    }
    finally {
      tset.lock.writeLock().release();
    }
  }

}
