package com.zenvenix.jcpp;

/** This class represents an array of floats of unspecified length.
  It is the Java equivalent of the C++ float * data type.
  */
public class floatP extends PeerPointer {

    /** Constructs a floatP from the linear (byte array) representation of 
        a C++ float * data type. 
      */

    public floatP(byte[] linRef) {
	// The reference is passed to PeerPointer unchanged.
	super(linRef);
    }
}
