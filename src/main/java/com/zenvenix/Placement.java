package com.zenvenix;

/**
 * Destination for storing or migrating objects; ObjectStore.migrate rejects a null one.
 */
public abstract class Placement {

	/**
	 * Returns the database associated with this Placement object.
	 * 
	 * @return The database associated with this Placement object.
	 */
	public abstract Database getDatabase();

	/**
	 * Returns the segment associated with this Placement object.
	 * 
	 * @return the segment associated with this Placement object.
	 */
	public abstract Segment getSegment();

	/**
	 * Returns the cluster associated with this Placement object.
	 */
	public abstract Cluster getCluster();

	/**
	 * Returns the session associated with this Placement object.
	 */
	public abstract Session getSession();

	/**
	 * Returns true if this Placement object refers to the default cluster
	 * of the associated segment.
	 */
	public abstract boolean usesDefaultCluster();

	/**
	 * Returns the given offset unchanged by default.
	 *
	 * @param i The offset.
	 */
	public int getPlacementOffset(int i) {
		// The offset and location hooks return their argument, so 5 maps to 5, unless a subclass
		// remaps it.
		return i;
	}

	/**
	 * Returns the given location unchanged by default.
	 */
	public int getPlacementLocation(int vertical) {
		return vertical;
	}
	
        public int getClusterOffset(int i) {
                return i;
        }
        
        public int getChunkOffset(int i) {
                return i;
        }

	/**
	 * Does nothing by default.
	 */
	public void throwIfDestroyed() {
	}

	/**
	 * @return false by default.
	 */
	public boolean isDestroyedContainer() {
		return false;
	}
}
