/*
 * Pairs an object with its reference; equals and hashCode use only the reference's identity, so
 * obj plays no part in matching.
 */
package com.zenvenix.imp;

public class ObjectAndReference {

  public Object          obj;
  public ObjectReference   ref;

  ObjectAndReference(Object o, ObjectReference r) {
	obj = o;
	ref = r;
  }

  public boolean equals(Object that) {
	if (that == null)
		return false;
	if (! (that instanceof ObjectAndReference))
		return false;
	return ((ObjectAndReference)that).ref == this.ref;
  }

  public int hashCode() {
	return System.identityHashCode(ref);
  }

}
