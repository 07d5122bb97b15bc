package com.zenvenix.jcpp;

/** This class represents an array of ints of unspecified length.
  It is the Java equivalent of the C++ int * data type.
  */
public class intP extends PeerPointer {

    /** Constructs a intP from the linear (byte array) representation of 
        a C++ int * data type. 
      */

    public intP(byte[] linRef) {
	// The reference is passed to PeerPointer unchanged.
	super(linRef);
    }
}
