/*
 * Base class for Java peers of C++ objects. It holds the object reference and state byte that the
 * ICPlusPlus accessors read and write, and its IPersistent content hooks do nothing. Static
 * helpers reach the transient database, segment and cluster through the current ObjectManager:
 * database and segment id -3, cluster 0. initialize does native setup and collection-peer setup,
 * maps this class to its C++ name, and registers native error names against Java exception
 * classes. It then loads the user class pairs supplied by native code.
 */
package com.zenvenix.jcpp;

import com.zenvenix.Cluster;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.coll.imp.CollPeer;
import com.zenvenix.imp.ICPlusPlus;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.SchemaManager;
import com.zenvenix.imp.Segment;

import java.util.Enumeration;
import java.util.Vector;

public abstract class CPlusPlus implements IPersistent, ICPlusPlus {

/**
 * Not serialized. It is set only through ODIsetRef.
 */
private transient ObjectReference ref;
public transient byte             objectState;

//----------------------------------------------------------------------------
// individual methods declared by ICPlusPlus interface.
//----------------------------------------------------------------------------
public final ObjectReference ODIgetRef() { return ref; }
public final byte ODIgetState() { return objectState; }
//----------------------------------------------------------------------------
public final void ODIsetRef(ObjectReference objectReference) {
    ref = objectReference;
}
public final void ODIsetState(byte newState) {
    objectState = newState;
}
//----------------------------------------------------------------------------
// individual methods implemented by com.zenvenix.IPersistent interface.
//----------------------------------------------------------------------------
public final void clearContents() { }
public abstract void delete();
public final void flushContents(GenericObject obj) { }
private static native Vector getUserClasses();
public final void initializeContents(GenericObject obj) { }
//----------------------------------------------------------------------------
public static Cluster getTransientCluster() {
    Segment s = (Segment)getTransientSegment();
    // Cluster index 0 of the transient segment is the one returned.
    return s.getClusterInternal(0);
}
//----------------------------------------------------------------------------
static public Database getTransientDatabase() {
    ObjectManager om = ObjectManager.assureCurrent();
    // The product check and database lookup run under the ObjectManager lock, as the other peer
    // calls in this package do.
    synchronized (om) {
        Utilities.checkProduct(om);
        // getTransientSegment looks up its segment with the same -3 inside this database.
        return om.sv.getDatabase(-3);
    }
}
//----------------------------------------------------------------------------
public static com.zenvenix.Segment getTransientSegment() {
    com.zenvenix.imp.Database tdb = (com.zenvenix.imp.Database)getTransientDatabase();
    return tdb.getSegmentInternal(-3);
}
//----------------------------------------------------------------------------
private static boolean initialized = false;

//----------------------------------------------------------------------------
public static void initialize() {
    if (initialized) {
        return;
    }
    osJcppInitialize();
    CollPeer.initialize();
    noteJavaCppClassAssociation("com.zenvenix.jcpp.CPlusPlus", "_DMA_Cplusplus");

    PeerMethodException.noteExceptionMap("com.zenvenix.DeadlockException",               "err_deadlock");
    // Two native error names map to the same Java class here. noteExceptionMap rejects only a
    // native name that is already mapped to a different Java class.
    PeerMethodException.noteExceptionMap("com.zenvenix.UpdateReadOnlyException",         "err_opened_read_only");
    PeerMethodException.noteExceptionMap("com.zenvenix.UpdateReadOnlyException",         "err_write_during_query");
    PeerMethodException.noteExceptionMap("com.zenvenix.DatabaseException",               "err_database_transient");
    PeerMethodException.noteExceptionMap("com.zenvenix.SegmentException",                "err_segment_transient");
    PeerMethodException.noteExceptionMap("com.zenvenix.NoTransactionInProgressException","err_no_trans");
    PeerMethodException.noteExceptionMap("com.zenvenix.DatabaseNotAffiliatedException",  "err_cross_db_pointer");
    PeerMethodException.noteExceptionMap("com.zenvenix.AddressSpaceFullException",       "err_address_space_full");

    // The flag is set before the user maps load, so if initialize_user_maps throws, later
    // initialize calls return early and do not retry.
    initialized = true;
    initialize_user_maps();
}
//----------------------------------------------------------------------------------
private static native void osJcppInitialize();
//----------------------------------------------------------------------------------
// The user class list holds Java and C++ class names in alternating order.
private static void initialize_user_maps () {
      // Names are consumed two at a time, so ["a.B","B","c.D","D"] makes two associations. An odd
      // count makes the second nextElement throw NoSuchElementException.
      Vector vec = getUserClasses();
      Enumeration e = vec.elements();
      for ( ; e.hasMoreElements() ; ) {
	 noteJavaCppClassAssociation((String)e.nextElement(),(String)e.nextElement());
      }
}
//----------------------------------------------------------------------------------
public static void noteJavaCppClassAssociation(String jName, String cppName) {
    // Records the pair in SchemaManager's Java-to-C++ class map.
    SchemaManager.enterJavaGTSClassMapEntry(jName, cppName);
}
}
