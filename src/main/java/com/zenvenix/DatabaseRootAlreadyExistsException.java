package com.zenvenix;

/**
 * Thrown when a root is created under a name that is taken.
 */
public class DatabaseRootAlreadyExistsException extends DatabaseException {
    public DatabaseRootAlreadyExistsException(String message) {
	super(message);
    }
}
