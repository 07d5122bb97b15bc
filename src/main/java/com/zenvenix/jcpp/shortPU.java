/*
 * Static helpers for C++ short arrays behind shortP handles. All methods but cast obtain a
 * PeerReturnValue, lock its object manager, invoke one native routine, and read its outcome back
 * from that PeerReturnValue before the lock is released. makeArray places an array using the
 * placement's database, segment and cluster ids; ref and set access one element by index;
 * deleteArray frees the array.
 */
package com.zenvenix.jcpp;

import com.zenvenix.Placement;
import com.zenvenix.imp.IPlacement;

/** This class provides access to static methods that allow access to all the 
    C++ operations on C++ <strong>short *</strong> variables.
  */
public class shortPU {
    
    /** Casts a PeerPointer into a shortP.
      */

    public static shortP cast(PeerPointer pp) {
	// Only rewraps the linear reference as a shortP; native code is not called.
	return new shortP(pp.getLinearObjectReference());
    }
    
    private static native void nativeDeleteArray(PeerReturnValue prv, byte[] a);
    
    public static void deleteArray(shortP a) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeDeleteArray(prv, a.getLinearObjectReference());
	    prv.getVoid();
	}
    }
    
    private static native void nativeRef(PeerReturnValue prv, byte[] a, int index);
    
    public static short ref(shortP a, int index) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeRef(prv, a.getLinearObjectReference(), index);
	    // Reading the short inside the lock keeps another caller on this object manager from
	    // running between the native call and the read.
	    return prv.getShort();
	}
    }
    
    private static native void nativeSet(PeerReturnValue prv, byte[] obj, 
				 int index, short value);
    
    public static void set(shortP obj, 
			   int index, short value) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    nativeSet(prv, obj.getLinearObjectReference(), index, value);
	    prv.getVoid();
	}
    }
    
    private static native void nativeMakeArray(PeerReturnValue r, int db_id, int seg_id,
				int clus_id, int numElements); 
    public static shortP makeArray(Placement p, int numElements) {
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	IPlacement ip = (IPlacement) p;
	synchronized(prv.om) {
	    nativeMakeArray(prv, ip.getJcppDatabaseId(),
			    ip.getJcppSegmentId(),
			    ip.getJcppClusterId(),
			    numElements);
	    return new shortP(prv.getLinearObjectReference());
	}
    }
}
