package com.zenvenix.imp;

/** Enumeration over the object references of an object.
 */

public interface ObjectReferencesEnumeration {
	
	boolean hasMoreElements();
	
	/**
	 * Each reference is yielded as an int. reset starts over.
	 */
	int nextElement();
	
	void reset();
	
	boolean isLocalLazyRef();
	
	boolean isFullLazyRef();
}
