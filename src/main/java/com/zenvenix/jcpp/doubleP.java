package com.zenvenix.jcpp;

/** This class represents an array of doubles of unspecified length.
  It is the Java equivalent of the C++ double * data type.
  */
public class doubleP extends PeerPointer {

    /** Constructs a doubleP from the linear (byte array) representation of 
        a C++ double * data type. 
      */

    public doubleP(byte[] linRef) {
	// The reference is passed to PeerPointer unchanged.
	super(linRef);
    }
}
