package com.zenvenix.jcpp;

/** This class represents an array of signed chars of unspecified length.
  It is the Java equivalent of the C++ signed char * data type.
  */
public class signed_charP extends PeerPointer {

    /** Constructs a signed_charP from the linear (byte array) representation of 
        a C++ signed char * data type. 
      */

    public signed_charP(byte[] linRef) {
	// The reference is passed to PeerPointer unchanged, and this class adds no operations.
	super(linRef);
    }
}
