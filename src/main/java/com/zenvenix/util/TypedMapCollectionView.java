/*
 * Exposes one TypedMap as a live collection of its keys, values or entries, chosen by viewWhat.
 * Size, contains, remove and clear act on the map itself, and iteration is handed to
 * TypedMapIterator with the same selector. Any viewWhat other than KEYS or VALUES is treated as
 * entries.
 */
package com.zenvenix.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Collection view of the keys, values or entries of a TypedMap; removals write through.
 */
class TypedMapCollectionView extends OSAbstractCollection {
    final TypedMap map;
    final int viewWhat;

    TypedMapCollectionView(TypedMap map, int viewWhat) {
	this.map = map;
	this.viewWhat = viewWhat;
    }

    public int size() {
	return map.size();
    }

    public boolean contains(Object o) {
	switch (viewWhat) {
	case TypedMap.KEYS:
	    return map.containsKey(o);
	case TypedMap.VALUES:
	    return map.containsValue(o);
	default:
	    if (!(o instanceof Map.Entry))
		return false;
	    Map.Entry e = (Map.Entry) o;
	    // containsKey is checked first because get alone cannot tell a missing key from a key
	    // mapped to null.
	    if (!map.containsKey(e.getKey()))
		return false;
	    Object v = map.get(e.getKey());
	    return v == null ? e.getValue() == null : v.equals(e.getValue());
	}
    }

    public Iterator iterator() {
	return new TypedMapIterator(map, viewWhat);
    }

    public boolean remove(Object o) {
	switch (viewWhat) {
	case TypedMap.KEYS:
	    if (!map.containsKey(o))
		return false;
	    map.remove(o);
	    return true;
	case TypedMap.VALUES:
	    // Removes the first key found mapping to the value.
	    for (Iterator i = iterator(); i.hasNext();) {
		Object v = i.next();
		if (v == null ? o == null : v.equals(o)) {
		    i.remove();
		    return true;
		}
	    }
	    return false;
	default:
	    // An entry is removed only when its key maps to an equal value, so an entry with a
	    // different value leaves the map unchanged.
	    if (!contains(o))
		return false;
	    map.remove(((Map.Entry) o).getKey());
	    return true;
	}
    }

    public void clear() {
	map.clear();
    }
}
