/*
 * Binds one cluster, identified by its database, segment and cluster ids, to native calls for
 * size, destruction and locking; whether it still exists is asked of the owning Segment.
 */
package com.zenvenix.imp.dbms.sp;

import com.zenvenix.LockTimeoutException;
import com.zenvenix.imp.ObjectManager;

public final class Cluster extends com.zenvenix.imp.Cluster {

    protected Cluster(Segment sg, int clusterId, ObjectManager om){
        super(sg, clusterId, om);
        }

    public long getSizeInBytes() {
            return serverGetSizeInBytes();
    }

    public boolean isDestroyed() {
        // A cluster counts as destroyed when its segment no longer reports it as existing, so
        // clusters of transient segments are never reported destroyed.
        return !segment.serverClusterExists(clusterId);
    }

    public final void serverAcquireLock(int type, int waitMode){
        // A lock timeout comes back from native code as a returned exception and is thrown here;
        // null means none was reported.
        LockTimeoutException throwable = acquireLockInternal(((Database)segment.getDatabase()).getDatabaseId(), segment.getSegmentId(), clusterId, type, waitMode);
        if (throwable != null) throw throwable;
    }

    public void serverDestroy(){
        destroyClusterInternal(((Database)segment.getDatabase()).getDatabaseId(), segment.getSegmentId(), clusterId);
    }

    public final long serverGetSizeInBytes() {
        // The native size is an int, widened to long on return.
        return clusterSizeInternal(((Database)segment.getDatabase()).getDatabaseId(), segment.getSegmentId(), clusterId);
    }


    /********************************************************************
     ***                        N A T I V E                          ****
     *********************************************************************/
    private static native int clusterSizeInternal(int dbId, int sId, int cId);
    private static native void destroyClusterInternal(int dbId, int sId, int cId);
    private static native LockTimeoutException acquireLockInternal(int dbId, int sId, int cId, int type, int waitMode);
    }
