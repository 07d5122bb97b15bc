package com.zenvenix.jcpp;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Segment;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;

/**
 * Class holding many public instance fields and methods used by the native
 * code as a mechanism for returning values.
 */
public class PeerReturnValue {
//----------------------------------------------------------------------------
// ids that mark a null database, segment or cluster result.
//----------------------------------------------------------------------------
public static final int NULL_DATABASE_ID =   -4;
/**
 * Database and segment share -4.
 */
public static final int NULL_SEGMENT_ID =    -4;
public static final int NULL_CLUSTER_ID =    -5;
//----------------------------------------------------------------------------
public int    returnType = returnVoid;

// Fields filled in by native code.
public long     longValue;
public double   doubleValue;
public String   javaException, detailMessage;
public boolean  booleanValue;
public byte     byteValue;
public short    shortValue;
public int      intValue;
public char     charValue;
public float    floatValue;
public int      databaseId, segmentId, clusterId;
/**
 * Each 24-byte array holds one encoded reference. thisRef receives the receiver's reference in
 * getPeerReturnValue(CPlusPlus).
 */
public byte[]   linearObjectReference = new byte[24];
public byte[]   thisRef = new byte[24];

public ObjectManager om;

/**
 * Links instances in the free list headed by freePool.
 */
private PeerReturnValue next;

/**
 * Head of the free list, guarded by the class lock. recycle never adds to it, so
 * getPeerReturnValue always creates a new instance.
 */
static PeerReturnValue freePool;

PeerReturnValue() { }
/**
 * Boolean return types
 */
public boolean getBoolean() {
    // Every getter checks the type tag first, copies the value out, and only then recycles, so the
    // value is read before the instance could be reused.
    throwAnyPendingJavaException(returnBoolean);
    boolean value = booleanValue;
    recycle();
    return value;
}
/**
 * Byte return types 
 */
public byte getByte() {
    throwAnyPendingJavaException(returnByte);
    byte value = byteValue;
    recycle();
    return value;
}
/**
 * char return types
 */
public char getChar() {
    throwAnyPendingJavaException(returnChar);
    char value = charValue;
    recycle(); 
    return value;
}
/**
 * Cluster return types
 */
public Cluster getCluster() {
    throwAnyPendingJavaException(returnCluster);
    synchronized (om) {
	if (clusterId == NULL_CLUSTER_ID) {
	    recycle();
	    return null;
	} else {
	    Database db = om.sv.getDatabase(databaseId);
	    // A closed database is opened with the auto-open mode before its segment is looked up.
	    if (! db.isOpen()) {
		db.open(ObjectStore.getAutoOpenMode());
	    }
	    Segment s = db.getSegment(segmentId);
	    // Copied before recycle so the cluster id is kept if the instance is reused.
	    int       cId = clusterId;
	    recycle();
	    return s.getCluster(cId);
	}
    }
}
/**
 * Database return types
 */
public Database getDatabase() {
    throwAnyPendingJavaException(returnDatabase);
    synchronized (om) {
	if (databaseId == NULL_DATABASE_ID) {
	    recycle();
	    return null;
	} else {
	    int dbId = databaseId;
	    recycle();
	    return om.sv.getDatabase(dbId);
	}
    }
}
/**
 * double return types
 */
public double getDouble() {
    throwAnyPendingJavaException(returnDouble);
    double value = doubleValue;
    recycle();
    return value;
}
/**
 * float return types
 */
public float getFloat() {
    throwAnyPendingJavaException(returnFloat);
    float value = floatValue;
    recycle();
    return value;
}
/**
 * int return types
 */
public int getInt() {
    throwAnyPendingJavaException(returnInt);
    int value = intValue;
    recycle();
    return value;
}
/**
 * Pointer return types, returned as the linear object reference
 */
public byte[] getLinearObjectReference() {
    throwAnyPendingJavaException(returnPointer);
    // Returns the field array itself, not a copy.
    byte[] lor = linearObjectReference;
    recycle();
    return lor;
}
/**
 * long return types
 */
public long getLong() {
    throwAnyPendingJavaException(returnLong);
    long value = longValue;
    recycle();
    return value;
}
/**
 * Object return types
 */
public Object getObject() {
    throwAnyPendingJavaException(returnObject);
    Object retval = null;
    synchronized (om) {
	// A raw location becomes a new voidP wrapper; otherwise the Java object comes from the
	// ObjectManager.
	int dbId = om.objectAccess.decodeObjRefDatabaseId(linearObjectReference,0);
	if (om.objectAccess.isRawLocation(dbId,linearObjectReference,0)) {
	    retval = new voidP(linearObjectReference);
	} else {
	    retval = om.getJavaReference(dbId,linearObjectReference,0);
	}
	recycle();
    }
    return retval;
}

/**
 * Get an instance of the PeerReturnValue from the pool of PeerReturnValue
 * instances, creating a new one when the pool is empty.
 */
public static PeerReturnValue getPeerReturnValue() {
    PeerReturnValue result = null;
    
    // The class lock guards only the free list; om is assigned after it is released.
    synchronized (PeerReturnValue.class) {
	if (freePool == null) {
	    result = new PeerReturnValue();
	} else {
	    result = freePool;
	    freePool = result.next;
	}
    }
    // The returned ObjectManager is the lock callers synchronize on around native calls.
    result.om = Utilities.checkProduct();
    return result;
}
//----------------------------------------------------------------------------
public static PeerReturnValue getPeerReturnValue(CPlusPlus obj) {
    // Native methods need a receiver; a null one is rejected before any instance is taken.
    if (obj==null) {
        throw new IllegalArgumentException("Attempt to invoke a peer method " +
            "with a null \"this\" pointer");
    }
    PeerReturnValue pv = getPeerReturnValue();
    ObjectReference ref = obj.ODIgetRef();
    // For an invalid reference, ref is replaced by getObjRef on obj before ref is encoded into
    // thisRef at offset 0.
    if (ObjRefUtils.isInvalid(ref)) {
        ref = ObjectManager.assureCurrent().getObjRef(obj);
    }
    pv.om.objectAccess.encodeObjRef(ObjRefUtils.getDatabaseId(ref), pv.thisRef, 0, ref);
    return pv;
}
/**
 * Segment return types
 */
public Segment getSegment() {
    throwAnyPendingJavaException(returnSegment);
    synchronized (om) {
	if (segmentId == NULL_SEGMENT_ID) {
	    recycle();
	    return null;
	} else {
	    Database db = om.sv.getDatabase(databaseId);
	    if (! db.isOpen()) {
		db.open(ObjectStore.getAutoOpenMode());
	    }
	    int sId = segmentId;
	    recycle();
	    return db.getSegment(sId);
	}
    }
}
/**
 * short return types
 */
public short getShort() {
    throwAnyPendingJavaException(returnShort);
    short value = shortValue;
    recycle();
    return value;
}
/**
 * void return types
 */
public void getVoid() {
    throwAnyPendingJavaException(returnVoid);
    recycle();
}
/**
 * Note the pointer to the object that has been assigned a persistent address.
 * @param	poa the in-memory peer object.
 */
public void noteAsPersistent(CPlusPlus poa) {
    // A void result counts as a type mismatch here.
    throwAnyPendingJavaException(returnObject);  // by definition, not void.
    synchronized (om) {
        om.notePeerAsPersistent(om.objectAccess.decodeObjRefDatabaseId(linearObjectReference, 0), linearObjectReference, poa);
    }
    recycle();
}
/**
 * Releases this PeerReturnValue. Pooling is currently disabled, so
 * instances are not returned to the pool.
 */
public void recycle() {
}
//----------------------------------------------------------------------------
private void throwAnyPendingJavaException(int t) {
    // An exception tag takes precedence over the expected type. A mismatch recycles before
    // throwing.
    if (returnType == returnException) {
	throw PeerMethodException.createException(javaException, detailMessage);
    } else if (t != returnType) {
	int actualReturnType = returnType;
	recycle();
	// A mismatch between the native type and the java return type
	// indicates a version skew.
	throw new FatalApplicationException(
		"There was a discrepancy between the expected " +
		"return type: " + t +
		" and the actual return type: " + actualReturnType + "." +
		" This situation typically indicates that there is " +
		"a version skew between the Java and C++ member functions.");
    }
}
//----------------------------------------------------------------------------
// return type tags set by the native code.
//----------------------------------------------------------------------------
public static final int returnException =  1;
/**
 * Compared by value with returnType, so native code must set these same numbers.
 */
public static final int returnBoolean =    2;
public static final int returnByte =       3;
public static final int returnShort =      4;
public static final int returnInt =        5;
public static final int returnLong =       6;
public static final int returnChar =       7;
public static final int returnFloat =      8;
public static final int returnDouble =     9;
public static final int returnDatabase =  10;
public static final int returnSegment =   11;
public static final int returnObject =    12;
public static final int returnPointer =   13;
public static final int returnVoid =      14;
public static final int returnCluster =   15;
}
