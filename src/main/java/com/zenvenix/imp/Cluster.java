package com.zenvenix.imp;

import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;

import java.util.Iterator;

/**
 * This class represents a JCPP cluster.
 */
public abstract class Cluster extends com.zenvenix.Cluster implements IPlacement {

	/** 
	 * Invalid Cluster id. The cluster id is either an invalid value, or
	 * the id is not set yet ( objects not created. )
	 **/
	public static final int INVALID_CLUSTER_ID = -1;

	/**
	 * The default cluster id.
	 **/
	public static final int DEFAULT_CLUSTER_ID = -2;

	/**
	 * The default non existent id for setting up placement
	 **/
	public static final int DEFAULT_TRANSIENT_CLUSTER_ID = 0;
	
    /**
     * The Exported Class cluster id ( not a real cluster )
     **/
    public static final int EXPORTED_CLUSTER_ID = -4;

    /**
     * The mapped cluster id.
     * Incidently this is also the same as NULL_CLUSTER_ID.
     **/
    public static final int MAPPED_CLUSTER_ID = -5;

    // real is same as mapped
    /**
     * The Null or Mapped Cluster Id , The Cluster Id This Can Never Have.
     * The cluster id is being set to invalid, since the pointer has been nulled.
     **/
    public static final int NULL_CLUSTER_ID = -5;


	/**
	 * The max value of cluster id.
	 **/
	public static final int MAX_CLUSTER_ID = Integer.MAX_VALUE;

	// Ivars

	protected final Segment segment;
	/**
	 * May hold one of the negative id constants above; MAPPED_CLUSTER_ID and NULL_CLUSTER_ID are
	 * both -5, so the two cannot be told apart by value.
	 */
	protected final int clusterId;
	
	/**
	 * Lock and destroy calls synchronize on the object returned by om.checkCurrent().
	 */
	protected final ObjectManager om;

	// Implement com.zenvenix.IPersistent

	/**
	 * Returns this cluster.
	 * 
	 * @return the cluster object.
	 **/
	public com.zenvenix.Cluster getCluster() { return this; }

	// Implement com.zenvenix.IPlacement

	/**
	 * Returns the segment associated with this cluster.
	 * 
	 * @return the segment object, if the object exists.
	 **/
	public com.zenvenix.Segment getSegment() { return this.segment; }

	/**
	 * Returns the database associated with this cluster.
	 * This is a convenience method, that does getSegment().getDatabase().
	 * 
	 * @return the database object, if the object exists.
	 **/
	public com.zenvenix.Database getDatabase() { return this.segment.getDatabase(); }

	/**
	 * Returns the int, that is the clusterId of this cluster. 
	 * 
	 * @return the clusterId
	 **/
	public int getClusterId() { return this.clusterId; }

	//---------------------------------------------------------------
	// Creator interface methods [cluster(database,segment,cluster)]

	public int getJcppDatabaseId() {
		return this.segment.getDatabaseInternal().getDatabaseId();
	}

	public int getJcppSegmentId() {
		return this.segment.getSegmentId();
	}

	public int getJcppClusterId() {
		// Same value as getClusterId.
		return this.clusterId;
	}

	public boolean isTransient() {
		return segment.isTransient();
	}

	// Constructor

	protected Cluster(Segment segment, int clusterId, ObjectManager om) {
		this.segment = segment;
		this.clusterId = clusterId;
		this.om = om;
	}

	// Methods

	/**
	 * Returns the session of the segment that contains this cluster.
	 **/
	public Session getSession() { return segment.getSession(); }

	/**
	 * Destroys this cluster.
	 *
	 * Calls ObjectManager.forgetObjectsInCluster before
	 * making the actual JCPP server call.
	 *
	 * Calls ObjectManager.checkCurrent()
	 * Calls ObjectManager.assureTransactionCompatible()
	 * Checks if the current database is writable.
	 *
	 * @throws UpdateReadOnlyException
	 **/
	public void destroy() {
		// The monitor is whatever checkCurrent returns, so every step below runs under that one
		// lock.
		synchronized(om.checkCurrent()) {
			om.assureTransactionCompatible(7);
			// Only open mode 7 permits destroy; any other mode raises UpdateReadOnlyException
			// before anything changes.
			if (segment.getDatabase().getOpenMode() != 7)
				throw new UpdateReadOnlyException(
					"Attempt to destroy a cluster in a " +
					"database that was open read-only.");
			// Runs before any object is forgotten, so if it throws, the cluster's objects are
			// still known to the object manager.
			segment.serverCheckCluster(clusterId);
			// Objects of this cluster are forgotten before the server call that destroys it.
			om.forgetObjectsInCluster(this, true);
			serverDestroy();
		}
	}

	/**
	 * Makes the actual JCPP server call to destroy this cluster.
	 **/
	public abstract void serverDestroy();

	/**
	 * Acquires a lock for this cluster.
	 *
	 * Checks the lock arguments, then
	 * calls ObjectManager.checkCurrent() and
	 * ObjectManager.assureTransactionCompatible(lockType).
	 **/
	public void acquireLock(int lockType, int lockMode) {
		// Arguments are checked before taking the lock, so bad ones fail without entering it.
		ObjectManager.checkAcquireLockArguments(lockType, lockMode, "Cluster");
		synchronized(om.checkCurrent()) {
			om.assureTransactionCompatible(lockType);
			serverAcquireLock(lockType, lockMode);
		}
	}

	/**
	 * Acquires a lock for this cluster.
	 **/
	public abstract void serverAcquireLock(int lockType, int lockMode);

	/**
	 * Returns an iterator to enumerate all the persistent objects
	 * contained by this cluster.
	 */
	public Iterator getObjects() {
		// Iterates every object of this cluster; the overload below filters by class.
		return new PersistentObjectIterator(this);
	}

	/**
	 * Returns an iterator that enumerates the persistent objects
	 * of the specified class contained by this cluster.
	 */
	public Iterator getObjects(Class c) {
		return new PersistentObjectIterator(this, c);
	}
}
