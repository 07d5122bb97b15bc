/*
 * Moves a generic object's attribute bytes between the Java rep buffer and native storage,
 * addressing the object by the database, segment and cluster ids and location carried by its
 * reference. Native calls use the default attribute-value type code that the schema manager maps
 * from the reference's type code. Creating a full object writes the location returned by native
 * code back into the reference, and fetch reopens a closed database once before retrying.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;

public final class GenericObject extends com.zenvenix.imp.GenericObject{

    GenericObject(ObjectManager om){
        super(om);
        }

    public void fetch(){
        // Records that one reopen has already been tried, so a second DatabaseNotOpenException
        // becomes a FatalInternalException instead of looping forever.
        boolean xlErrMode = false;
        while(true) {
            try {
                fetchInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef), ObjRefUtils.getClusterId(objRef),
                                   objRef.getLocation(), objectManager.schemaManager.getDefaultAVTypeCode(objRef.getAFTypeCode()), rep, length);
                return;
                }
            catch (com.zenvenix.DatabaseNotOpenException e){
                if (xlErrMode) {
                    throw new com.zenvenix.FatalInternalException(
                        "Database was not open on second attempt.");
                    }
                xlErrMode = true;
                //
                //    Make one attempt to re-open the database.
                //
                Server server = (Server) objectManager.sv;
                server.autoOpenDatabase( ObjRefUtils.getDatabaseId(objRef));
                }
        }
        }
    protected void serverCreateFullObject(int minAvoid){
        // The location native code assigns to the new object is written into the reference, so
        // objRef must be a MutatingObjRef or the cast throws.
        int attributeTypeCode = objectManager.schemaManager.getDefaultAVTypeCode(objRef.getAFTypeCode());
        ((MutatingObjRef)objRef).location = createFullObjectInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef), ObjRefUtils.getClusterId(objRef), attributeTypeCode, objRef.getArrayElementCount(), minAvoid, rep, length);
        }

    public int serverStorageSize(){
        // Storage size depends only on the database, type code and element count, so no placement
        // ids are passed.
        return storageSizeInternal(ObjRefUtils.getDatabaseId(objRef),objRef.getAFTypeCode(), objRef.getArrayElementCount() );
        }

    protected void serverStore(int priAvoid){
        int attributeTypeCode = objectManager.schemaManager.getDefaultAVTypeCode(objRef.getAFTypeCode());
        serverStoreInternal(ObjRefUtils.getDatabaseId(objRef), ObjRefUtils.getSegmentId(objRef), ObjRefUtils.getClusterId(objRef), objRef.getLocation(), attributeTypeCode, objRef.getArrayElementCount(), rep, length);
        }

       /********************************************************************
     ***                        N A T I V E                          ****
     *********************************************************************/
        private static native int createFullObjectInternal(int dbId, int sId, int clId, int avTypeCode, int arrayElementCount, int minimumOPAvoid, byte[] attributeValues, int avLength);
        private static native void fetchInternal(int dbId, int sId, int clId, int loc, int avTypeCode, byte[] attributeValues, int avLength);
        private static native int storageSizeInternal(int dbId, int typeCode, int arrayElementCount);
        private static native void serverStoreInternal(int dbId, int sId, int clId, int loc, int avTypeCode, int arrayElementCount, byte[] attributeValues, int avLength);

}
