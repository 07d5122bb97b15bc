/*
 * Static helpers for C++ char arrays reached through charP handles. Each call except cast fetches
 * a PeerReturnValue, locks on its object manager, runs one native routine, and reads the outcome
 * back from that PeerReturnValue before releasing the lock. makeArray places a new array and
 * returns its handle, ref and set work on one element by index, deleteArray frees the array, and
 * cast rewraps an existing reference.
 */
package com.zenvenix.jcpp;

import com.zenvenix.Placement;
import com.zenvenix.imp.IPlacement;

/** This class provides access to static methods that allow access to all the 
    C++ operations on C++ <strong>char *</strong> variables.
  */
public class charPU {
    
    private static native void nativeMakeArray(PeerReturnValue r, int db_id, int seg_id,
				int clus_id, int numElements); 
    public static charP makeArray(Placement p, int numElements) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	IPlacement ip = (IPlacement) p;
	// The lock covers both the native call and the read of prv, so no other block synchronized on
	// this object manager runs between them.
	synchronized(prv.om) {
	    nativeMakeArray(prv, ip.getJcppDatabaseId(),
			    ip.getJcppSegmentId(),
			    ip.getJcppClusterId(),
			    numElements);
	    // The new charP takes whatever defaultConverter is set at this moment as its converter.
	    return new charP(prv.getLinearObjectReference());
	}
    }
    
    /** Casts a PeerPointer into a charP.
      */

    public static charP cast(PeerPointer pp) {
	// Only the reference is rewrapped; no native call is made.
	return new charP(pp.getLinearObjectReference());
    }
    
    private static native void nativeDeleteArray(PeerReturnValue prv, byte[] a);
    
    public static void deleteArray(charP a) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeDeleteArray(prv, a.getLinearObjectReference());
	    prv.getVoid();
	}
    }
    
    public static void deleteArray(byte[] a) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeDeleteArray(prv, a);
	    prv.getVoid();
	}
    }
    
    private static native void nativeRef(PeerReturnValue prv, byte[] a, int index);
    
    public static char ref(charP a, int index) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeRef(prv, a.getLinearObjectReference(), index);
	    return prv.getChar();
	}
    }
    
    private static native void nativeSet(PeerReturnValue prv, byte[] obj, 
				     int index, char value);
    
    public static void set(charP obj, 
			      int index, char value) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeSet(prv, obj.getLinearObjectReference(), index, value);
	    prv.getVoid();
	}
    }
}
