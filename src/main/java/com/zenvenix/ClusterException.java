package com.zenvenix;

/**
 * Thrown when an operation on a cluster fails.
 */
public class ClusterException extends ObjectStoreException {
    public ClusterException(String message) {
	super(message);
    }
}
