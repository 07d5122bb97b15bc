/*
 * Implements segment operations by forwarding them, keyed by the owning database id and this
 * segment id, to static native methods. Lookups of exported objects reopen the object's database
 * once through the Server when native code reports it closed, then retry. Object enumeration reads
 * raw reference blocks from native code. The filtering overload decodes each reference's type code
 * through the server's ObjectAccess and keeps those matching a type-code set. It walks forward
 * block by block, anchoring on the last reference read, until something matches or the segment is
 * exhausted.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.LockTimeoutException;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.imp.dbms.GCArguments;
import com.zenvenix.imp.dbms.GCReturnValue;
import com.zenvenix.util.BitSet;

import java.util.Properties;

public final class Segment extends com.zenvenix.imp.Segment {
    /**
     * Server used to reopen databases, to obtain the ObjectAccess that decodes references, and to
     * reach the object manager's reference factory.
     */
    Server sv;

    protected Segment(Server sv, Database db, int id, ObjectManager om) {
        super(db, id, om);
        this.sv = sv;
    }

    public final int getExportedObjectId(ObjectReference obj) {
        int exportId = 0;
        int attempts = 0;
        // At most two passes: if the retried native call also reports the database closed, that
        // exception propagates; a successful call leaves the loop through break.
        while (attempts < 2) {
            try {
                exportId = getExportedObjectIdInternal(ObjRefUtils.getDatabaseId(obj),
                    ObjRefUtils.getSegmentId(obj), ObjRefUtils.getClusterId(obj),
                    obj.getLocation());
            } catch (DatabaseNotOpenException e) {
                // Reopen the database once and retry
                if (attempts > 0) throw e;
                sv.autoOpenDatabase(ObjRefUtils.getDatabaseId(obj));
                attempts++;
                continue;
            }
            break;
        }
        return exportId;
    }

    public final void getExportedObjectLocation(ObjectReference obj, int[] result) {
        int attempts = 0;
        while (attempts < 2) {
            try {
                // Same single reopen-and-retry as getExportedObjectId; this lookup passes no
                // cluster id, and native code writes its output into result.
                getExportedObjectLocationInternal(ObjRefUtils.getDatabaseId(obj),
                    ObjRefUtils.getSegmentId(obj), obj.getLocation(), result);
            } catch (DatabaseNotOpenException e) {
                // Reopen the database once and retry
                if (attempts > 0) throw e;
                sv.autoOpenDatabase(ObjRefUtils.getDatabaseId(obj));
                attempts++;
                continue;
            }
            break;
        }
    }

    /**
     * Acquire a lock on a segment.
     *
     * @param mode The type of lock to acquire.
     * @param timeout The time to wait.
     */
    public final void serverAcquireLock(int mode, int timeout) {
        // A timeout is returned as an exception object rather than thrown by native code; null
        // means none.
        LockTimeoutException throwable = acquireLockInternal(
            database.getDatabaseId(), segmentId, mode,
            timeout);

        if (throwable != null) throw throwable;
    }

    public void serverCheckCluster(int clusterId){
        // Transient segments have no native storage, so cluster checks are skipped for them.
        if (isTransient()) return;
        checkClusterInternal(((Database)getDatabase()).getDatabaseId(), segmentId, clusterId);
    }



    public boolean serverClusterExists(int clusterId) {
        // Every cluster id counts as existing in a transient segment, which keeps
        // Cluster.isDestroyed false for their clusters.
        if (isTransient()) return true;
        return clusterExistsInternal(((Database)getDatabase()).getDatabaseId(), segmentId, clusterId);
    }

    public com.zenvenix.imp.Cluster serverCreateExistingCluster(int clusterId){
        // Wraps the id without consulting native code; serverClusterExists is the existence check.
        return new Cluster(this, clusterId, om);
        }

    public com.zenvenix.imp.Cluster serverCreateNewCluster() {

        // Native code allocates the cluster and returns its id.
        return new Cluster(this, createNewClusterInternal(((Database)getDatabase()).getDatabaseId(), segmentId), om);
    }

    public final void serverDestroy() {
        destroySegmentInternal(database.getDatabaseId(), segmentId);
    }

    public Properties serverGC(Properties properties){
        GCArguments ga = new GCArguments(properties);
        GCReturnValue grv = new GCReturnValue();
        serverGCInternal(grv, database.getDatabaseId(), getSegmentId(), ga);
        return grv.makeProperties();
    }

    public int[] serverGetClusters(){
        return getClustersInternal(database.getDatabaseId(), segmentId);
    }

    public int serverGetDefaultClusterId(){
        return getDefaultClusterIdInternal(((Database)getDatabase()).getDatabaseId(), segmentId);
    }


    public final int serverGetObjects(byte[] objRefBuffer, com.zenvenix.imp.Cluster cluster, ObjectReference anchor) {
        // A null cluster is passed to native code as -1.
        int clusterId = cluster != null ? cluster.getClusterId() : -1;

        // Without an anchor, use the requested cluster as the anchor cluster.
        int anchorClusterId;
        if (anchor != null) {
            anchorClusterId = anchor.getPlacement().getCluster().getClusterId();
        } else {
            anchorClusterId = clusterId;
        }
        // Without an anchor the anchor location is -1; the result is the count of references
        // native code wrote into objRefBuffer.
        return getObjectsInternal(database.getDatabaseId(), segmentId, clusterId, objRefBuffer, anchorClusterId, anchor == null ? -1 : anchor.getLocation());
    }

    public final int serverGetObjects(byte[] objRefBuffer,
                    com.zenvenix.imp.Cluster cluster, ObjectReference anchor,
                    BitSet typeCodeSet, int[] resumeState, boolean elementsOnly){
        int outObjs = 0;
        byte[] inBuffer;

        // Whether we have to transfer strings or not, depends on being asked
        boolean transferStrings = typeCodeSet.get(Utilities.arrayElementTypeCode(Utilities.getStringTypeCode()));

        // Loop to skip over blocks of references that do not meet the criteria
        while (true) {
            // Each pass reads into a fresh raw buffer of the caller's size, so objRefBuffer
            // receives only filtered references, packed from offset 0.
            inBuffer = new byte[objRefBuffer.length];
            int numObjs;  // number of elements in unfiltered inBuffer

            int clusterId = (cluster != null) ? cluster.getClusterId() : -1;

            // Without an anchor, use the requested cluster as the anchor cluster.
            int anchorClusterId;
            if (anchor != null) {
                anchorClusterId = anchor.getPlacement().getCluster().getClusterId();
            } else {
                anchorClusterId = clusterId;
            }
            numObjs = getObjectsInternal(
                database.getDatabaseId(), segmentId, clusterId,
                inBuffer, anchorClusterId,
                anchor == null ? -1 : anchor.getLocation());

            // Move the objects of interest into objRefBuffer and count the moved refs
            outObjs = 0;  // number of elements of interest in objRefBuffer
            ObjectAccess oAccess = sv.getObjectAccess();

            for (int i = 0; i < numObjs; i++) {
                // References are fixed-size records: the i-th starts at i * referenceSize, and its
                // type code is decoded for the owning database.
                int idx = i * oAccess.referenceSize;
                int tCode = oAccess.decodeObjRefTypeCode(database.getDatabaseId(), inBuffer, idx);


                //if it's a string - use it regardless of the elementsOnly flag, otherwise
                //only use it if it meetes the requested criteria.
                if (Utilities.isStringTypeCode(tCode) && transferStrings) {
                    // Strings are taken here only when transferStrings is set, meaning typeCodeSet
                    // has the bit for arrayElementTypeCode of the String type code; with
                    // elementsOnly also set they are dropped, neither copied nor tested further.
                    // Without transferStrings, strings take the general path below.
                    if (elementsOnly == false){
                        System.arraycopy(inBuffer, idx, objRefBuffer,
                                         (outObjs++)*oAccess.referenceSize, oAccess.referenceSize);
                      }
                } else {

                    //if it's an array and the elementsOnly flag is set, get the typeCode
                    if (elementsOnly) {
                        // In elements mode only arrays qualify, and each is judged by its element
                        // type code rather than its own; outside elements mode arrays are skipped.
                        if (Utilities.isArrayTypeCode(tCode) == false)
                            continue;
                        tCode = Utilities.arrayElementTypeCode(tCode);
                    } else {

                        //else, if it's an array, and not elements only, don't use this
                        if (Utilities.isArrayTypeCode(tCode) == true)  continue;
                    }
                    if (tCode > typeCodeSet.length()) continue;

                    // Matches are appended at outObjs * referenceSize, so after k matches the next
                    // lands at offset k * referenceSize.
                    if (typeCodeSet.get(tCode) == true) {
                        System.arraycopy(inBuffer,idx, objRefBuffer, (outObjs++)*oAccess.referenceSize, oAccess.referenceSize);
                      }
                  }

             }

            // Found interesting objects or no more objects - leave loop
            if (outObjs > 0 || numObjs <= 0) {
                // A block with references but no matches does not end the call; only a match or an
                // empty block does.
                break;
            }

            // Try get next block
            anchor = sv.om.objRefFactory.createMutating(database.getDatabaseId(), inBuffer, (numObjs - 1) * oAccess.referenceSize);
        }
        return outObjs;
    }



    public final int serverGetObjects(byte[] objRefBuffer, ObjectReference anchor){
                // Segment-wide variant: the null cluster becomes -1 for native code.
                return serverGetObjects(objRefBuffer, null, anchor);
                }

    public final int serverGetObjects(byte[] objRefBuffer, ObjectReference anchor,
                                      BitSet typeCodes, int[] resumeState, boolean elementsOnly){
                return serverGetObjects(objRefBuffer, null, anchor,
                                        typeCodes, resumeState, elementsOnly);
                }

    public final int serverGetObjectsBufferSize(){
                return 512;
                }

    public final long serverGetSizeInBytes(){
        int[] result = new int[2];
        segmentSizeInternal(database.getDatabaseId(), segmentId, result);
        // High and low 32-bit halves are recombined, the low one read as unsigned, as in
        // Database.serverGetSizeInBytes.
        return ((long)result[0] << 32) + ((long)result[1] & 0xFFFFFFFFL);
    }

    public void serverSetDefaultClusterId(int clusterId){
        setDefaultClusterIdInternal(((Database)getDatabase()).getDatabaseId(), segmentId, clusterId);
    }


    /********************************************************************
    ***                        N A T I V E                          ****
    *********************************************************************/
    private static native LockTimeoutException acquireLockInternal(int dbId, int sId, int type, int waitMode);
    private static native void checkClusterInternal(int dbId, int sId, int clId);
    private static native boolean clusterExistsInternal(int dbId, int sId, int clId);
    private static native int createNewClusterInternal(int dbId, int sId);
    private static native void destroySegmentInternal(int dbId, int sId);
    private static native int getExportedObjectIdInternal(int dbId, int sId, int clId, int offset);
    private static native void getExportedObjectLocationInternal(int dbId, int sId, int offset, int[] result);
    private static native int getDefaultClusterIdInternal(int dbId, int sId);
    private static native int[] getClustersInternal(int dbId, int sId);
    private static native int getObjectsInternal(int dbId, int sId, int clId, byte[] ref, int anchClId, int anchOid);
    private static native void segmentSizeInternal(int dbId, int sId, int[] result);
    private static native void setDefaultClusterIdInternal(int dbId, int sId, int clId);
    private static native void serverGCInternal(com.zenvenix.imp.dbms.GCReturnValue rv, int dbId, int sId, com.zenvenix.imp.dbms.GCArguments ga);
}

/* vim: set ts=4 sw=4 expandtab : */
