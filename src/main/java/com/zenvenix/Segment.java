package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;
import java.util.Properties;

/**
 * Objects to be made persistent are placed in a segment.
 */
public abstract class Segment extends Placement implements ObjectStoreConstants {
	/**
	 * Returns true.
	 */
	@Override
	public boolean usesDefaultCluster() {
		// A segment used as a Placement always targets its own default cluster.
		return true;
	}
	
	/**
	 * Destroys the target segment.
	 */
	public abstract void destroy();
	
	/**
	 * Returns true if the segment has been destroyed.
	 */
	public abstract boolean isDestroyed();
		
	/**
	 * Returns the segment number of the target segment.
	 */
	public abstract int getSegmentId();
	
	/**
	 * Re-declared abstract so every concrete segment supplies its own database.
	 */
	@Override
	public abstract Database getDatabase();
	public abstract long getSizeInBytes();
	
	/**
	 * Returns true if the target segment is a system-internal segment.
	 */
	public abstract boolean isInternal();

	public abstract Cluster createCluster();
	public abstract Cluster getDefaultCluster();
	public abstract void setDefaultCluster(Cluster c);
	public abstract Cluster getCluster(int clusterNumber);
	public abstract Iterator getClusters();
	public abstract boolean clusterExists(int clusterNumber);

	/**
	 * Obtains the Segment containing <code>pc</code>.
	 * 
	 * @param pc The object whose segment we want to obtain
	 */
	public static Segment of(Object pc) {
		// A null object is reported before the object manager is asked for its segment.
		if (pc == null) {
			Utilities.throwNullArgumentException("Segment", "of", "object");
		}
		return ObjectManager.segmentOf(pc);
	}

	/**
	 * Returns an iterator over all persistent objects in the target segment.
	 */
	public abstract Iterator getObjects();
	/**
	 * Same as getObjects(), only returns the objects of the given class.
	 */	
	public abstract Iterator getObjects(Class t);
	
	/**
	 * Collects the garbage in the current segment.
	 * 
	 * @return the properties
	 */
	public abstract Properties GC();

	/**
	 * Collects the garbage in the current segment, using the given properties.
	 * 
	 * @return the properties
	 */
	public abstract Properties GC(Properties Properties);
	
	/**
	 * Acquire a lock on the segment with the indicated mode.
	 * 
	 * @param mode Lock mode.
	 * @param lockTimeout Lock timeout.
	 */
	public abstract void acquireLock(int mode, int lockTimeout);

	/**
	 * Protected, so segments are created only through subclasses.
	 */
	protected Segment() {
	}
}
