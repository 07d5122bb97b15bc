package com.zenvenix.jcpp;

/** This class represents an array of shorts of unspecified length.
  It is the Java equivalent of the C++ short * data type.
  */
public class shortP extends PeerPointer {

    /** Constructs a shortP from the linear (byte array) representation of 
        a C++ short * data type. 
      */

    public shortP(byte[] linRef) {
	// The reference is passed to PeerPointer unchanged.
	super(linRef);
    }
}
