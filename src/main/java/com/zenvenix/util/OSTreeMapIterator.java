/*
 * Walks an OSTreeMap in B-tree order, returning keys, values or key/value entries according to the
 * enumerateWhat code given at construction. Keys are stored as bytes and turned back into objects
 * by the map, through one reusable buffer. Iterator-style calls (hasNext/next) and
 * Enumeration-style calls (hasMoreElements/nextElement) both advance the B-tree iterator and then
 * read its current position. currentKey, currentValue, compareKey and currentStringKeyCharIterator
 * read the position reached by the last next, nextElement or advance call without moving.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

/**
 * Iterator for OSTreeMap class.
 *
 */
class OSTreeMapIterator<E> implements IndexIterator<E> {
  private OSTreeMap map;
  private BTreeIterator iter;
  private int enumerateWhat;      // what to return on each next() call: 0 keys, 1 values, 2 entries
  private byte[] keyBuffer;       // holds current key as byte array

  // the following is used only for string keys
  private StringCharIterator stringKeyCharIterator;

  OSTreeMapIterator(OSTreeMap map, int enumerateWhat) {
    this.map = map;
    this.iter = this.map.btreeIterator();
    this.enumerateWhat = enumerateWhat;
    // The buffer is sized to the map's fixed key width and is reused by every key conversion in
    // this iterator instead of being allocated per call.
    this.keyBuffer = new byte[map.getKeySize()];
  }

  public boolean hasNext() {
    return iter.hasNext();
  }

  public E next() {
    iter.advance();

      // The iterator has already advanced here, so a code other than 0, 1 or 2 still consumes an
      // element and returns null.
      switch (enumerateWhat) {
        case 0:
          return (E) map.byteArrayToKey(iter.currentKey(keyBuffer));
        case 1:
          return (E) iter.currentValue();
        case 2:
          // The entry pairs the decoded key with the value at the same B-tree position.
          return (E) new OSTreeMapEntry<>(map.byteArrayToKey(iter.currentKey(keyBuffer)), iter.currentValue());
        default:
          return null;
      }
  }

  public void remove() {
    iter.remove();
  }

  public Object currentKey() {
    return map.byteArrayToKey(iter.currentKey(keyBuffer));
  }

  public int compareKey(Object key) {
    // The argument is encoded into the shared keyBuffer, overwriting the current key's bytes held
    // there.
    return iter.compareKey(map.keyToByteArray(key, keyBuffer));
  }

  public CharIterator currentStringKeyCharIterator() {
    // One StringCharIterator is created on first use and reset on later calls, so every call
    // returns the same object; the cast requires the map's keys to be strings.
    if(stringKeyCharIterator == null)
      stringKeyCharIterator = new StringCharIterator((String)currentKey());
    else
      stringKeyCharIterator.reset((String)currentKey());
    return stringKeyCharIterator;
  }

  public Object currentValue() {
    return iter.currentValue();
  }

  public void advance() {
    iter.advance();
  }

  public boolean hasMoreElements() {
    return iter.hasNext();
  }

  /**
   * Same advance-then-select logic as next, for Enumeration callers.
   */
  public E nextElement() {
    iter.advance();

    switch (enumerateWhat) {
      case 0:
        return (E) map.byteArrayToKey(iter.currentKey(keyBuffer));
      case 1:
        return (E) iter.currentValue();
      case 2:
        return (E) new OSTreeMapEntry<>(map.byteArrayToKey(iter.currentKey(keyBuffer)), iter.currentValue());
      default:
        return null;
    }
  }

  public boolean advanceToSubstringMatch(String substring, boolean matchCase) {
    // substring matching is not supported by this iterator
    throw new FatalInternalException("OSTreeMapIterator");
  }
}
