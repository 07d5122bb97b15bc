package com.zenvenix;

/**
 * Thrown when a cluster has been destroyed or does not exist.
 */
public class ClusterNotFoundException extends ClusterException {
    public ClusterNotFoundException(String message) {
	super(message);
    }
    public ClusterNotFoundException(Database database, int segmentId, int clusterId) {
	super("Cluster " + clusterId + " of segment " + segmentId + " of the database \"" + database.getPath() + "\" was not found.");
    }
}
