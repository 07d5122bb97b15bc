/*
 * Implements database operations by forwarding each one, keyed by this database's numeric id, to
 * static native methods. Native results are wrapped in the types callers expect: Segment objects,
 * mutating object references, enumerations and an affiliated-database iterator. The Server passed
 * at construction is handed to every Segment this class creates. Lock timeouts come back from
 * native code as returned exceptions and are thrown in Java. Sizes arrive as two 32-bit halves and
 * are rebuilt into a long.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.LockTimeoutException;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.dbms.GCArguments;
import com.zenvenix.imp.dbms.GCReturnValue;

import java.util.Properties;
import java.util.Vector;

public final class Database extends com.zenvenix.imp.Database{
    /**
     * The Server this database was created with; getServer returns it and each Segment built here
     * receives it.
     */
    private Server sv;

    Database(Server sv, int id, String inname,
             int mode, ObjectManager om){
        super(id, inname, om);
        this.sv = sv;
        }

    protected com.zenvenix.imp.Server getServer(){
        return sv;
        }

  public void serverAcquireLock(int type, int waitMode) {
        // The native lock call returns a LockTimeoutException instead of throwing it; null means
        // no timeout was reported and the method returns normally.
        LockTimeoutException throwable = acquireLockInternal(databaseId, type, waitMode);
        if (throwable != null) throw throwable;
  }
    public void serverAffiliate(int affId, boolean inclIndirect){
        affiliateInternal(databaseId, affId, inclIndirect);
        }

    public boolean serverCheckSegment(int segmentId){
        // Segment -3 of database -3 is never checked natively
        if (databaseId == -3 && segmentId == -3) return false;
        return checkSegmentInternal(databaseId, segmentId);
        }

    public void serverClose(){
        closeInternal(databaseId);
        }

    /**
     * Wraps an existing segment id without a native call, so the id is not validated here;
     * serverCheckSegment performs that check.
     */
    public com.zenvenix.imp.Segment serverCreateExistingSegment(int segmentId){
        return new Segment(sv, this, segmentId, om);
        }

    public com.zenvenix.imp.Segment serverCreateNewSegment(){
        // The native call creates the segment and returns its new id, which is wrapped in a
        // Segment sharing this database's server and object manager.
        return new Segment(sv, this, createNewSegmentInternal(databaseId), om);
        }

    public void serverCreateRoot(java.lang.String rootName, byte[] oref){
        createRootInternal(databaseId, rootName, oref);
        }

    public int  serverDatabaseOpenMode(){
        return databaseOpenModeInternal(databaseId);
        }

    public void serverDestroy(){
        destroyInternal(databaseId);
        }

    public void  serverDestroyObject(ObjectReference obj, boolean dbCopy){
        // Uses the ids carried by the reference itself rather than this database's id, so the
        // object is addressed wherever its reference places it.
        destroyObjectInternal(ObjRefUtils.getDatabaseId(obj), ObjRefUtils.getSegmentId(obj),
                              ObjRefUtils.getClusterId(obj), obj.getLocation());
        }

    public void serverDestroyRoot(java.lang.String rootName){
        destroyRootInternal(databaseId, rootName);
        }

    public MutatingObjRef serverExportObject(ObjectReference obj, int option){
        // The int returned by the native export is passed, with the original reference's segment,
        // type code and array element count, to build the new mutating reference that is returned.
        return om.objRefFactory.createMutating(ObjRefUtils.getSegment(obj), exportObjectInternal(ObjRefUtils.getDatabaseId(obj),
                    ObjRefUtils.getSegmentId(obj), ObjRefUtils.getClusterId(obj), obj.getLocation()), obj.getAFTypeCode(),
                        obj.getArrayElementCount());
        }

    public Properties serverGC(Properties properties){
       // The caller's properties become native arguments, native code fills grv, and
       // makeProperties turns those results back into a Properties object.
       GCArguments ga = new GCArguments(properties);
       GCReturnValue grv = new GCReturnValue();
       serverGCInternal(grv, getDatabaseId(), ga);
       return grv.makeProperties();
	}

    public java.util.Iterator serverGetAffiliatedDatabases(){
       // Native code returns the affiliated database ids as an int array; the iterator resolves
       // each id to a database object only when next() reaches it.
       return new DbIterator(om, getAffiliatedDatabasesInternal(databaseId));
       }

    public int serverGetDefaultSegmentId(){
        return getDefaultSegmentIdInternal(databaseId);
        }

    public  byte[] serverGetRoot(java.lang.String rootName){
        return getRootInternal(databaseId, rootName);
        }

    public java.util.Enumeration serverGetRootValues(){
        throw new com.zenvenix.ObjectStoreException("com.zenvenix.imp.dbms.sp.Database.serverGetRootValues() not yet implemented");
        }

    public java.util.Enumeration serverGetRoots(){
        // Roots come back from native code as a Vector, and its elements() enumeration is
        // returned.
        return getRootsInternal(databaseId).elements();
        }

    public int serverGetSchemaClassCount() {
        return serverGetSchemaClassCountInternal(databaseId);
        }

    public java.lang.String[] serverGetSchemaClasses(){
        return serverGetSchemaClassesInternal(databaseId);
        }

    public java.lang.String serverGetSchemaString(){
        // Concatenates the type definition text of every schema class in the order
        // serverGetSchemaClasses returns them; an empty class list yields an empty string.
        StringBuffer schema = new StringBuffer();
        String[] schemas = serverGetSchemaClasses();
        for(int i = 0; i < schemas.length; i++)
            schema.append(serverGetTypeDefinitionInternal(databaseId, schemas[i]));
        return schema.toString();
        }

    public java.lang.String serverGetSchemaString(java.lang.String className){
        return serverGetTypeDefinitionInternal(databaseId, className);
        }

    public java.lang.String serverGetHostName(){
        throw new com.zenvenix.ObjectStoreException("com.zenvenix.imp.dbms.sp.Database.serverGetHostName() not yet implemented");
        }

    public com.zenvenix.Database serverGetSchemaDatabase(){
        throw new com.zenvenix.ObjectStoreException("com.zenvenix.imp.dbms.sp.Database.serverGetSchemaDatabase() not yet implemented");
        }

    public void serverSetSchemaDatabase(com.zenvenix.Database schemaDb){
        throw new com.zenvenix.ObjectStoreException("com.zenvenix.imp.dbms.sp.Database.serverSetSchemaDatabase() not yet implemented");
        }

    /**
     * A new database gets the version a new file database gets: release 7.0 format (major 10),
     * minor 0 or 1 after the String hash code in use.
     */
    static short getDefaultMajorVersion(){
        return 10;
        }

    static short getDefaultMinorVersion(){
        // The minor version reflects the String hash code in use: 0 when usingJDK12StringHashcode
        // reports true, 1 otherwise.
        return com.zenvenix.imp.Utilities.usingJDK12StringHashcode() ? (short)0 : (short)1;
        }

    public DatabaseSegmentEnumeration serverGetSegments(){
        // Native code returns the segment ids, which the shared DatabaseSegmentEnumeration wraps
        // together with this database.
        return new com.zenvenix.imp.DatabaseSegmentEnumeration(om, this, getSegmentsInternal(databaseId));
        }

    public long serverGetSizeInBytes(){
        int[] result = new int[2];
        getSizeInBytesInternal(databaseId, result);
        // result[0] holds the high 32 bits and result[1] the low 32 bits, masked so a negative low
        // word is read as unsigned; for {1, -1} the size is 4294967296 + 4294967295 = 8589934591.
        return ((long)result[0] << 32) + ((long)result[1] & 0xFFFFFFFFL);
        }

    public void serverInstallTypes(int[] typeCodes, int[] avTypeCodes){
        // Array lengths are passed explicitly to native code; a null array throws
        // NullPointerException here, before the native call.
        serverInstallTypesInternal(databaseId, typeCodes, typeCodes.length, avTypeCodes, avTypeCodes.length);
        }

    public boolean serverOpenDatabaseByID(int id) {
        // The argument goes through the shared Server.checkOpenMode before the native open is
        // attempted.
        com.zenvenix.imp.dbms.Server.checkOpenMode(id);
        return openDatabaseByIdInternal(databaseId, id);
        }

    public void serverResync(){
        }

    public void serverSetDefaultSegmentId(int segmentId){
        setDefaultSegmentIdInternal(databaseId, segmentId);
        }

    public void serverSetRoot(java.lang.String rootName, byte[] oref){
        setRootInternal(databaseId, rootName, oref);
        }

    public void serverUpgrade(boolean toLatest, boolean force, int trace){
        // The shared upgrade work runs first, then the native upgrade for this database id.
        super.serverUpgrade(toLatest, force, trace);
        serverUpgradeInternal(databaseId, toLatest);
        }

    /********************************************************************
     ***                        N A T I V E                          ****
     *********************************************************************/
    private static native void closeInternal(int dbId);
    private static native void affiliateInternal(int dbId, int affId, boolean inclIndirect);
    private static native boolean checkSegmentInternal(int dbId, int id);
    private static native int  databaseOpenModeInternal(int dbId);
    private static native void destroyInternal(int dbId);
    private static native int createNewSegmentInternal(int dbId);
    private static native int exportObjectInternal(int dbId, int sId, int cId, int oId);
    private static native void destroyObjectInternal(int dbId, int sId, int cId, int oId);
    private static native int[] getAffiliatedDatabasesInternal(int dbId);
    private static native void getSizeInBytesInternal(int dbId, int[] result);
    private static native int getDefaultSegmentIdInternal(int dbId);
    private static native int[] getSegmentsInternal(int dbId);
    private static native String[] serverGetSchemaClassesInternal(int dbId);
    private static native void setDefaultSegmentIdInternal(int dbId, int segmentId);
    private static native void serverUpgradeInternal(int dbId, boolean toLatest);
    private static native byte[] getRootInternal(int dbId, String rootName);
    private static native Vector getRootsInternal(int dbId);
    private static native void createRootInternal(int dbId, String rootName, byte[] oref);
    private static native void destroyRootInternal(int dbId, String rootName);
    private static native void setRootInternal(int dbId, String rootName, byte[] oref);
    private static native int serverGetSchemaClassCountInternal(int dbId);
    private static native LockTimeoutException  acquireLockInternal(int dbId, int type, int waitMode);
    private static native String  serverGetTypeDefinitionInternal(int dbId, String typeName);
    private static native void serverInstallTypesInternal(int dbId, int[] typeCodes, int typelength, int[] avTypeCodes, int avlength);
    private static native boolean openDatabaseByIdInternal(int dbId, int id);
    private static native void serverGCInternal(GCReturnValue rv, int dbId, GCArguments ga);


    /********************************************************************
     ***                   D b I t e r a t o r                       ****
     *********************************************************************/
    private class DbIterator implements java.util.Iterator{
    private ObjectManager om;
    /**
     * The transaction current when the iterator was built; checkTransaction rejects use under any
     * other transaction.
     */
    private  Transaction txn;
    private int[] databaseIds;
    /**
     * Index of the next id to return; it only grows, so the iterator makes a single pass.
     */
    private int position = 0;

    public DbIterator(ObjectManager argOm, int[] dbIds){
        om = argOm;
        databaseIds = dbIds;
        txn = (Transaction)com.zenvenix.imp.Transaction.current();
        }

    private void checkTransaction(){
        // Fails with NoTransactionInProgressException when no transaction is active, and with
        // StaleIteratorException when the active transaction differs from the one captured at
        // construction.
        Transaction trans = (Transaction)com.zenvenix.imp.Transaction.current();
        if(trans == null)
        throw new com.zenvenix.NoTransactionInProgressException("Affiliated database iterator used without a transaction");
        if (trans != txn)
            throw new com.zenvenix.StaleIteratorException("Affiliated database iterator used outside of its transaction");
        }

    public boolean hasNext(){
        // Each call synchronizes on the object returned by om.checkCurrent() and validates the
        // transaction before reading position.
        synchronized(om.checkCurrent()){
            checkTransaction();
            return position < databaseIds.length;
            }
        }

    public Object next(){
        synchronized(om.checkCurrent()){
            checkTransaction();
            // Returns the database for the next id and advances position; once every id is used,
            // NoSuchElementException is thrown as Iterator requires.
            if(position < databaseIds.length){
                int dbId = databaseIds[position];
                position++;
                return om.getDatabase(dbId);
                }
            else throw new java.util.NoSuchElementException("No more databases.");
            }
        }

    public void remove(){
        throw new UnsupportedOperationException("Iterator.remove() not supported on the result of" +
                                "Database.getAffiliatedDatabases()");
        }
    }

    }
