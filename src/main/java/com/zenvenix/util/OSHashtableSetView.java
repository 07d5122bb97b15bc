package com.zenvenix.util;

import java.util.Set;

/**
 * OSHashtableSetView.java
 * 
 * A Set view onto the contents of an OSHashtable.
 */
class OSHashtableSetView<E> extends OSHashtableCollectionView<E> implements Set<E> {
	/**
	 * Constructor, takes an OSHashtable and a constant selecting which part
	 * of each entry is used in the iterations over the view.
	 */
	OSHashtableSetView(OSHashtable hashtable, int type) {
		// Only construction is added here; the set operations come from OSHashtableCollectionView.
		super(hashtable, type);
	}
}
