/*
 * Declares an index from keys to values that reports through ordered and duplicates whether it
 * keeps keys sorted and allows repeated keys, and that iterates through IndexIterator.
 */
package com.zenvenix.util;

import java.util.Collection;

/**
 * An index that maps keys to values.
 * 
 */
public interface IndexMap {
  boolean ordered();
  boolean duplicates();
  Path getPath();
  int size();
  boolean isEmpty();
  boolean containsKey(Object key);
  Object get(Object key);
  void put(Object key, Object value);
  void put(Object element);
  void remove(Object key, Object value);
  void remove(Object key);
  void clear();
  void putAll(Collection c);
  IndexIterator iterator();
  IndexIterator iterator(Object key);
}
