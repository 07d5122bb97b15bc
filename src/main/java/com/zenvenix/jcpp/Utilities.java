package com.zenvenix.jcpp;

import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.imp.IPlacement;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

import java.util.Stack;

/**
 * Static helpers shared by the C++ peer classes. They cover pooled linear references, product
 * checks, and conversion between Java objects and linear references.
 */
public class Utilities {

static Stack freePool = new Stack();
/**
 * Every linear reference here is exactly this many bytes. getLinearRef copies this many bytes out
 * of a PeerPointer.
 */
static final int refSize = 24;

/**
 * Reuses a recycled array when the pool has one. Such an array still holds an earlier reference's
 * bytes until it is overwritten.
 */
public static synchronized byte[] allocateLinearRef(){
   byte [] value;
   if (freePool.empty()){
	value = new byte [refSize];
   } else {
	value = (byte[]) freePool.pop();
   }
   return value;
}
	 
static public ObjectManager checkProduct () {
    ObjectManager objectManager= ObjectManager.assureCurrent() ;
    // Any product code other than 3 rejects the call, so the interface works only under that one
    // product.
    if (objectManager.product != 3) {
	throw new ObjectStoreException(
	    "Attempt to use the Java/C++ interface "+
	    "when using PSE or PSE/Pro.");
    }
    return objectManager;
}
	 
public static void checkProduct(ObjectManager objectManager ) {
    if (objectManager.product != 3) {
	throw new ObjectStoreException(
	    "Attempt to use the Java/C++ interface "+
	    "when using PSE or PSE/Pro.");
    }
}
	 
static byte [] createCString(String s, Placement p) {
    PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
    IPlacement ip = (IPlacement) p;
    // The native call leaves its result in the shared return value, so one lock must cover both
    // the call and the read.
    synchronized(prv.om) {
	nativeCreateCString(prv, s, ip.getJcppDatabaseId(), 
			    ip.getJcppSegmentId(), ip.getJcppClusterId());
	// The result is cloned because the return value's array is overwritten by the next native
	// call.
	return prv.getLinearObjectReference().clone();
    }	    
}

static byte [] createCharArray(byte[] s, Placement p) {
    PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
    IPlacement ip = (IPlacement) p;
    synchronized(prv.om) {
	nativeCreateCharArray(prv, s, s.length, ip.getJcppDatabaseId(), 
			      ip.getJcppSegmentId(), ip.getJcppClusterId());
	return prv.getLinearObjectReference().clone();
    }
}	
	
/** Destroy the internal Java representation of a C++ object.
  */
public static void destroyPeer(CPlusPlus obj) {
    ObjectManager.destroyPeer(obj);
}
	
/** Returns an array of bytes representing the specified CPlusPlus object's
    reference. If the object is not persistent then null is returned.
  */
public static byte[] findLinearRef(Object obj) {
    // The not-persistent exception becomes a null result; other exceptions still propagate.
    try{
	return getLinearRef(obj);
    } catch (ObjectNotPersistentException onpe) {
	return null;
    }
}
	
/** Returns an array of bytes representing the specified CPlusPlus object's
    reference. If the object is not persistent an exception is thrown.
  */
public static byte[] getLinearRef(Object obj)  {
    // The array comes from the pool, so a caller can hand it back with recycle once done.
    return getLinearRef(obj, allocateLinearRef());
}

static byte[] getLinearRef(Object obj, byte [] linRef)  {
    ObjectManager om = ObjectManager.assureCurrent();
    // A peer already carries its linear reference, so its bytes are copied rather than encoded.
    if (obj instanceof PeerPointer) {
	byte[] pp = ((PeerPointer) obj).getLinearObjectReference();
	for (int i = 0 ; i < refSize ; i++)
	    linRef[i] = pp[i];
	return linRef;
    }
    // A null object encodes as the null reference instead of failing.
    if (obj == null)
	om.objectAccess.encodeNull(linRef, 0);
    else{
	ObjectReference ref = ObjectManager.getObjectReference(obj);
	om.objectAccess.encodeObjRef(ObjRefUtils.getDatabaseId(ref), linRef, 0, ref);
    }
    return linRef;             
  }
	 
/** Returns the CPlusPlus object having the specified reference in this 
    VM or null if not previously instantiated.
  */
public static Object getObject(byte[] linRef) {
    ObjectManager om = ObjectManager.assureCurrent();
    synchronized(om) {
	// For a raw location, a new voidP is built from the bytes on every call instead of being
	// looked up.
	int dbId = om.objectAccess.decodeObjRefDatabaseId(linRef, 0);
	if (om .objectAccess.isRawLocation(dbId, linRef, 0))
	    return new voidP(linRef);
	else{
	    return om .getJavaReference(dbId, linRef, 0);
	}
    }           
}

/** Returns the CPlusPlus object having the specified reference in this 
    VM or null if not previously instantiated.
  */
public static Object getObject(byte[] linRef, ObjectManager om) {
    // Unlike the one-argument form, this takes no lock on om.
    int dbId = om.objectAccess.decodeObjRefDatabaseId(linRef, 0);
    if (om .objectAccess.isRawLocation(dbId, linRef, 0))
	return new voidP(linRef);
    else{
	return om.getJavaReference(dbId, linRef, 0);
    }
}

/** Returns true if the reference is the null reference and false otherwise.
  */
public static boolean isNullRef(byte[] b) {
    ObjectManager om = ObjectManager.assureCurrent();
    return om.objectAccess.isNull(b, 0);
}
     	
private static native void nativeCreateCString(PeerReturnValue v, String s,
					       int db, int seg, int cl);
private static native void nativeCreateCharArray(PeerReturnValue v, byte[] s,
						 int length,
						 int db, int seg, int cl);
	    
	    

/**
 * Arrays pushed here are handed out again by allocateLinearRef. An array must not be used after it
 * is recycled.
 */
static public void recycle(byte[] linRef) {
    freePool.push(linRef);
    return;
}

static public void recycle(byte[] linRef1, byte[] linRef2) {
    recycle(linRef1);
    recycle(linRef2);
    return;
}

static public void recycle(byte[] linRef1, byte[] linRef2, byte[] linRef3) {
    recycle(linRef1);
    recycle(linRef2);
    recycle(linRef3);
    return;
}
}
