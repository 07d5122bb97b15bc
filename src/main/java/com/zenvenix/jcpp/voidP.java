package com.zenvenix.jcpp;

/** This class represents a pointer to an untyped location.
  It is the Java equivalent of the C++ void * data type.
  */
public class voidP extends PeerPointer {

    /** Constructs a voidP from the linear (byte array) representation of 
        a C++ void * data type. 
      */
    public voidP(byte[] linRef) {
	super(linRef);
    }
}
