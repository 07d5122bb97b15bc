package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *   A Hashtable may not be modified while it is being iterated over via
 *   its iterators. Otherwise, ConcurrentModificationException is thrown.
 *
 * The main difference between this class and OSHashtable is that this class is synchronized.
 */

public class OSHashMap<K, V> extends OSHashtable<K, V> implements Map<K, V> {

  static final long serialVersionUID = 5213330779784873681L;

  private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashMap"));
  /**
   * getTick returns this field, so iterators that use getTick see the changes counted here.
   */
  int modificationTick;

  public OSHashMap(ClassInfo info) {
    super(info);
  }

  @Override
  public void initializeContents(GenericObject object) {
    // Superclass fields are loaded first; field 1 is numbered within this class's own ClassInfo,
    // not the superclass's.
    super.initializeContents(object);
    modificationTick = object.getIntField(1, classinfo);
  }

  @Override
  public void flushContents(GenericObject object) {
    super.flushContents(object);
    object.setIntField(1, modificationTick, classinfo);
  }

  @Override
  public void clearContents() {
    super.clearContents();
    modificationTick = 0;
  }

  /**
   * Creates an empty Hashtable of the specified initial capacity.
   * The Hashtable will grow automatically as required.
   * @param initialCapacity the number of buckets initially allocated
   * for the Hashtable
   */
  public OSHashMap(int initialCapacity) {
    super(initialCapacity);
    modificationTick = 0;
  }

  /**
   * Creates an empty Hashtable. The Hashtable will grow automatically
   * as required.
   */
  public OSHashMap() {
    modificationTick = 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized V put(K key, V value) {
    Object old = super.put(key, value);
    // Note the order of the following operations is significant.
    // In particular, it is important that the dirty operation
    // precede the modificationTick increment in order to ensure that
    // modificationTick does not increase before it is saved.
    // A stale, smaller modicationTick. might not be detected in
    // a transaction during validity checking
    ObjectStore.dirty(this);
    modificationTick++;
    return (V) old;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized V remove(Object key) {
    Object retval = super.remove(key);
    // A null result leaves the map unmarked and the tick unchanged.
    if (retval != null) {
        // Note the order of the following operations is significant.
        // In particular, it is important that the dirty operation
        // precede the modificationTick increment in order to ensure that
        // modificationTick does not increase before it is saved.
        // A stale, smaller modicationTick. might not be detected in
        // a transaction during validity checking
	ObjectStore.dirty(this);
	modificationTick++;
    }
    return (V) retval;
  }


  /**
   * Removes the specified value from this Hashtable, if present.
   * A ConcurrentModificationException is thrown if this method
   * is invoked while the Hashtable is being iterated over.
   * @param value the object to be removed from the Hashtable
   * @return true if the object was contained by this Hashtable
   */

  @Override
  public synchronized boolean removeValue(Object value) {
    boolean retval = super.removeValue(value);
    if (retval) {
       // Note the order of the following operations is significant.
       // In particular, it is important that the fetch operation
       // precede the modificationTick increment in order to ensure that
       // modificationTick does not increase before it is saved.
       // A stale, smaller modicationTick might not be detected in
       // a transaction during validity checking
      ObjectStore.fetch(this);
      modificationTick++;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Removes all keys and values from the Hashtable.
   */
  @Override
  public synchronized void clear() {
    // Bumped on every call, even when the map is already empty. super.clear() dirties (and so
    // loads) the map first, so the increment is not lost.
    super.clear();
    modificationTick++;
  }

  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (!(o instanceof Map)) return false;
    // Maps are equal when their key sets match and each key maps to an equal value in both.
    Map<K, V> t = (Map<K, V>) o;
    if (!keySet().equals(t.keySet()))
      return false;

    Iterator keys = keySet().iterator();
    while (keys.hasNext()) {
      Object key = keys.next();
      Object value1 = get(key);
      Object value2 = t.get(key);
      if (!value1.equals(value2))
        return false;
    }

    return true;

  }


  /**
   * Sum of entry hash codes, so it changes with the contents. With the debug property set, a
   * missing session yields the sum so far instead of throwing.
   */
  public int hashCode()
  {
    int result = 0;
    try{
        Iterator iter = entrySet().iterator();
        while (iter.hasNext()) {
          result += iter.next().hashCode();
        }
    } catch (NoSessionException e) {
      if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) {
        throw e;
      }
    }
    return result;
  }

  @Override
  int getTick() {
    ObjectStore.fetch(this);
    return modificationTick;
  }
}
