package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * One object serves both Iterator and Enumeration callers. It also offers cursor-style access to
 * the current key and value.
 */
public interface IndexIterator<E> extends Iterator<E>, Enumeration<E> {
  /**
   * Returns the current key.
   */
  Object currentKey();

  /**
   * Compares <code>key</code> with the current key.
   */
  int compareKey(Object key);

  /**
   * Returns a character iterator for the current string key.
   */
  CharIterator currentStringKeyCharIterator();

  /**
   * Returns the current value.
   */
  Object currentValue();

  /**
   * Advance to the next key/value pair.
   */
  void advance();

  /**
   * Advances to a key matching <code>substring</code>.
   */
  boolean advanceToSubstringMatch(String substring, boolean atEnd);
}
