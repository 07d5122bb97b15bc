package com.zenvenix;

/**
 * Thrown when an operation on a database fails.
 */
public class DatabaseException extends ObjectStoreException {
    public DatabaseException(String message) {
	super(message);
    }
}
