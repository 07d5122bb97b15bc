/*
 * Static helpers for C++ double arrays behind doubleP handles. Every method except cast takes a
 * PeerReturnValue, synchronizes on its object manager, invokes one native routine, and reads the
 * result back from that PeerReturnValue before unlocking. makeArray places a new array by the
 * placement's database, segment and cluster ids; ref and set address one element by index;
 * deleteArray frees the array.
 */
package com.zenvenix.jcpp;

import com.zenvenix.Placement;
import com.zenvenix.imp.IPlacement;

/** This class provides access to static methods that allow access to all the 
    C++ operations on C++ <strong>double *</strong> variables.
  */
public class doublePU {
    
    /** Casts a PeerPointer into a doubleP.
      */

    public static doubleP cast(PeerPointer pp) {
	// No native call here: the new doubleP just wraps the linear reference the given pointer
	// returns.
	return new doubleP(pp.getLinearObjectReference());
    }
    
    private static native void nativeDeleteArray(PeerReturnValue prv, byte[] a);
    
    public static void deleteArray(doubleP a) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeDeleteArray(prv, a.getLinearObjectReference());
	    prv.getVoid();
	}
    }
    
    private static native void nativeRef(PeerReturnValue prv, byte[] a, int index);
    
    public static double ref(doubleP a, int index) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeRef(prv, a.getLinearObjectReference(), index);
	    return prv.getDouble();
	}
    }
    
    private static native void nativeSet(PeerReturnValue prv, byte[] obj, 
				 int index, double value);
    
    public static void set(doubleP obj, 
			   int index, double value) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeSet(prv, obj.getLinearObjectReference(), index, value);
	    prv.getVoid();
	}
    }
    
    private static native void nativeMakeArray(PeerReturnValue r, int db_id, int seg_id,
				int clus_id, int numElements); 
    public static doubleP makeArray(Placement p, int numElements) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	// This cast throws ClassCastException for any Placement that does not implement IPlacement.
	IPlacement ip = (IPlacement) p;
	synchronized(prv.om) {
	    nativeMakeArray(prv, ip.getJcppDatabaseId(),
			    ip.getJcppSegmentId(),
			    ip.getJcppClusterId(),
			    numElements);
	    return new doubleP(prv.getLinearObjectReference());
	}
    }
}
