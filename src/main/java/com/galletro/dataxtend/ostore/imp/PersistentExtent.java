package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.util.IndexMap;
import com.zenvenix.util.IndexedCollection;

/**
 *
 * An extension to IndexedCollection, which exposes interfaces useful for
 * classes that support the notion of an extent
 * 
 */
public interface PersistentExtent<E> extends IndexedCollection<E> {

	/**
	 * An interface to access the collection's primary index
	 * 
	 * @return the collection's primary Index
	 */
	public IndexMap getPrimaryIndex();

	/**
	 * An method to mark that no primary index is built for the collection
	 */
	public void noPrimaryIndex();

	/**
	 * An method to specify the primary index for the collection
	 * @param entityType the type (e.g. class) of the entities in the collection 
	 * @param fieldName the primary key field in the entities
	 */
	public void setPrimaryIndex(Class entityType, String fieldName);

}
