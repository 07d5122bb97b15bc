package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;

/**
 * A cluster is itself a Placement; getPlacement returns the cluster.
 */
public abstract class Cluster
    extends Placement
    implements ObjectStoreConstants {

    public boolean usesDefaultCluster() {
        return false;
    }

    /**
     * Destroy this cluster.
     * 
     * @see #isDestroyed()
     */
    abstract public void destroy();


    /**
     * Returns <code>true</code> if this cluster has been destroyed.
     *
     * @return <code>true</code> if destroyed
     */
    abstract public boolean isDestroyed();

    /**
     * Get the identifier for the cluster.
     *
     * @return the cluster id
     */
    abstract public int getClusterId();

    /**
     * Returns the Segment containing this cluster
     *
     * @return the storage Segment containing the cluster
     */
    abstract public Segment getSegment();

    /**
     * Get the size of the cluster in bytes.
     *
     * @return the size of the cluster in bytes
     */
    abstract public long getSizeInBytes();

    /**
     * Get the cluster to which <code>refObject</code> belongs.
     */
    public static Cluster of(Object refObject) {
        // Null is rejected here before the lookup is delegated to ObjectManager.
        if (refObject == null)
            Utilities.throwNullArgumentException("Cluster", "of", "object");
        return ObjectManager.clusterOf(refObject);
    }

    
    /**
     * Get an iterator for all objects in this cluster.
     * 
     * @return an <code>Iterator</code> which can be used to iterate 
     * through the objects in the cluster 
     * @see #getObjects(Class)
     */
    abstract public Iterator getObjects();

    /**
     * Get an iterator for all objects in this cluster which implement
     * the specified <code>Class</code>.
     * 
     * @return an <code>Iterator</code> which can be used to iterate 
     * through the objects in the cluster 
     * @see #getObjects()
     */
    abstract public Iterator getObjects(Class clazz);
    
    /**
     * Acquires a lock on the cluster.
     *
     * @param mode the lock mode
     * @param timeout the maximum amount of time to wait for the lock
     */
    abstract public void acquireLock(int mode, int timeout);

    protected Cluster() {
    }

    /**
     * A cluster is its own placement.
     */
    public Placement getPlacement(int how) {
        // The how argument is ignored: every placement request on a cluster yields the same
        // cluster.
        return this;
    }
}
