package com.zenvenix.jcpp;

/** This class represents an array of longs of unspecified length.
  It is the Java equivalent of the C++ long * data type.
  */
public class longP extends PeerPointer {

    /** Constructs a longP from the linear (byte array) representation of 
        a C++ long * data type. 
      */

    public longP(byte[] linRef) {
	// The reference is passed to PeerPointer unchanged.
	super(linRef);
    }
}
