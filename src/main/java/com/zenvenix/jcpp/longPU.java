/*
 * Static helpers for C++ long arrays behind longP handles. Except for cast, every method fetches a
 * PeerReturnValue, holds its object manager's monitor, calls one native routine, and reads the
 * outcome from that PeerReturnValue while still locked. makeArray creates an array at the
 * placement's database, segment and cluster ids; ref fetches and set stores a single element;
 * deleteArray frees the array.
 */
package com.zenvenix.jcpp;

import com.zenvenix.Placement;
import com.zenvenix.imp.IPlacement;

/** This class provides access to static methods that allow access to all the 
    C++ operations on C++ <strong>long *</strong> variables.
  */
public class longPU {
    
    /** Casts a PeerPointer into a longP.
      */

    public static longP cast(PeerPointer pp) {
	// Wraps the given pointer's linear reference in a longP; no native call is involved.
	return new longP(pp.getLinearObjectReference());
    }
    
    private static native void nativeDeleteArray(PeerReturnValue prv, byte[] a);
    
    public static void deleteArray(longP a) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeDeleteArray(prv, a.getLinearObjectReference());
	    prv.getVoid();
	}
    }
    
    private static native void nativeRef(PeerReturnValue prv, byte[] a, int index);
    
    public static long ref(longP a, int index) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeRef(prv, a.getLinearObjectReference(), index);
	    return prv.getLong();
	}
    }
    
    private static native void nativeSet(PeerReturnValue prv, byte[] obj, 
				 int index, long value);
    
    public static void set(longP obj, 
			   int index, long value) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeSet(prv, obj.getLinearObjectReference(), index, value);
	    prv.getVoid();
	}
    }
    
    private static native void nativeMakeArray(PeerReturnValue r, int db_id, int seg_id,
				       int clus_id, int numElements); 
    public static longP makeArray(Placement p, int numElements) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	IPlacement ip = (IPlacement) p;
	synchronized(prv.om) {
	    nativeMakeArray(prv, ip.getJcppDatabaseId(),
			    ip.getJcppSegmentId(),
			    ip.getJcppClusterId(),
			    numElements);
	    // The returned longP wraps the reference the native routine left in prv, read while the
	    // lock is still held.
	    return new longP(prv.getLinearObjectReference());
	}
    }
}
