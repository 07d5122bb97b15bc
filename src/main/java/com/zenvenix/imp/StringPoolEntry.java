package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 *
 * This class represents an entry in a string pool hash
 * table.  It contains a string, a reference to a specific
 * string object, and chain pointers.
 *
 */
class StringPoolEntry {

	String string;
	ObjectReference objRef;

	// Fields to support hash table.
	StringPoolEntry next;
	StringPoolEntry prev;

	// Constructor ///////////////////////////////////////////////////////////

	StringPoolEntry(String string, ObjectReference objRef) {

		initialize(string, objRef);
	};

	// Simple constructor, does no initialization

	StringPoolEntry()
	{} 

	// Initialize, compatable with re-initialization

	void initialize(String string, ObjectReference objRef) {

		this.string = string;
		this.objRef = objRef;

		this.next = null;
		this.prev = null;
	}

	/**
	 * Mutate - re-use an existing string pool entry.
	 *
	 * @param string
	 * @param place
	 */
	StringPoolEntry set(String string, Placement place) {

		// objRef must be a MutatingObjRef or the cast throws. The next and prev links are left as
		// they are.
		this.string = string;
		((MutatingObjRef) objRef).place = place;

		return this;
	}

	// Hash code

	public int hashCode() {

		// Only the string is hashed. Entries that equals accepts share the string, so they hash
		// alike.
		return string.hashCode();
	}

	// Equality testing

	public boolean equals(Object obj) {

		StringPoolEntry entry = (StringPoolEntry) obj;

		// Clusters are compared by identity. A non-entry argument makes the cast throw.
		return
			// First, compare the strings
			string.equals(entry.string)
				// Then, compare the clusters
				&& objRef.getPlacement().getCluster()
					== entry.objRef.getPlacement().getCluster();
	}
}
