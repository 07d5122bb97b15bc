package com.zenvenix.util;

import java.util.Iterator;
import java.util.Set;

/**
 * Set view of the keys or entries of a TypedMap, with Set equality.
 */
class TypedMapSetView extends TypedMapCollectionView implements Set {
    TypedMapSetView(TypedMap map, int viewWhat) {
	super(map, viewWhat);
    }

    public boolean equals(Object o) {
	if (o == this)
	    return true;
	if (!(o instanceof Set))
	    return false;
	Set s = (Set) o;
	return s.size() == size() && containsAll(s);
    }

    public int hashCode() {
	int h = 0;
	for (Iterator i = iterator(); i.hasNext();) {
	    Object o = i.next();
	    if (o != null)
		h += o.hashCode();
	}
	return h;
    }
}
