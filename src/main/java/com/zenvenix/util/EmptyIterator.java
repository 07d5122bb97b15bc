/*
 * An iterator over no elements that fulfils IndexIterator: hasNext and hasMoreElements always
 * report false, the advancing calls throw NoSuchElementException, and every call that needs a
 * current key or value throws IllegalStateException, since no entry is ever current.
 */
package com.zenvenix.util;

import java.util.NoSuchElementException;

class EmptyIterator<E> implements IndexIterator<E> {
  /**
   * One shared instance serves all callers; it holds no state, so the raw type lets it stand in
   * for any element type.
   */
  static EmptyIterator theEmptyIterator = new EmptyIterator();
  
  public boolean hasMoreElements() {return false;}
  public E nextElement() {throw new NoSuchElementException("OSHashtableIterator");}
  public boolean hasNext() {return false;}
  public E next() {throw new NoSuchElementException("OSHashtableIterator");}
  public void remove() {throw new IllegalStateException("OSHashtableIterator");}
  public Object currentKey() {throw new IllegalStateException("OSHashtableIterator");}
  public int compareKey(Object key) {throw new IllegalStateException("OSHashtableIterator");}
  public CharIterator currentStringKeyCharIterator() {throw new IllegalStateException("OSHashtableIterator");}
  public Object currentValue() {throw new IllegalStateException("OSHashtableIterator");}
  public void advance() {throw new NoSuchElementException("OSHashtableIterator");}
  public boolean advanceToSubstringMatch(String key, boolean atEnd) {throw new IllegalStateException("OSHashtableIterator");}
}
