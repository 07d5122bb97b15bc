package com.zenvenix.jcpp;

/**
 * C++ Pointers from the java side of JCPP are represented by a byte array
 * holding a linear object reference. Callers should not interpret its
 * contents directly.
 */
 
public class PeerPointer {
/**
 * Reference bytes. The constructor copies its input, but the getter hands out this array itself.
 */
byte[] linearObjectReference;

//----------------------------------------------------------------------------
protected PeerPointer(byte loc[]) {
	// The copy keeps this pointer unaffected by later changes to the caller's array.
	linearObjectReference = loc.clone();
}
//----------------------------------------------------------------------------
public boolean equals(PeerPointer p) {
    // Compares byte by byte over this array's length. It overloads equals(Object) rather than
    // overriding it.
    for (int i = 0; i < linearObjectReference.length; i++) {
	if (linearObjectReference[i] != p.linearObjectReference[i]) return false;
    }
    return true;
}
//----------------------------------------------------------------------------
/**
 * return the byte array holding this pointer's linear object reference.
 */
public byte[] getLinearObjectReference() {
    return linearObjectReference;
}
}
