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
	try {
	    return s.size() == size() && containsAll(s);
	} catch (ClassCastException | NullPointerException e) {
	    return false;  // a foreign key type or a refused null is simply not contained
	}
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
