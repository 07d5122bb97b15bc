package com.zenvenix.imp.pro;

import com.zenvenix.ClusterException;
import com.zenvenix.imp.ObjectManager;

/**
 * class Cluster
 *
 *  The single default cluster of a PSE database.
 *
 */
public class Cluster extends com.zenvenix.imp.Cluster {

    /**
     * Passed to the superclass as this cluster's id.
     */
    public static final int THE_CLUSTER_ID = 0;

   /**
    * Always throws <code>ClusterException</code>; the default cluster
    * cannot be destroyed.
    */
    public void destroy() {
	throw new ClusterException(
	    "Attempt to destroy the default cluster" +
	    " (there is only one cluster in PSE).");
    }

    public final void serverDestroy() {
	throw new ClusterException(
	    "Destroying a cluster is not supported in the Pro version.");
    }

   /**
    * The default cluster is never destroyed.
    *
    * @return <code>false</code>
    */
    public boolean isDestroyed() {
	return false;
    }

    public long getSizeInBytes() {
	// There is only one cluster, so its size is the whole database's size.
	return ((com.zenvenix.imp.Database)segment.getDatabase()).serverGetSizeInBytes();
    }

    public final void serverAcquireLock(int mode, int timeout) {
	// Locking the cluster locks its segment.
	segment.serverAcquireLock(mode, timeout);
    }

    Cluster(Segment s, ObjectManager om) {
	super(s, THE_CLUSTER_ID, om);
    }

}
