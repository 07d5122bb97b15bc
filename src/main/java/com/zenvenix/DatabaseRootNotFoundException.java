package com.zenvenix;

/**
 * Thrown when no root has the given name.
 */
public class DatabaseRootNotFoundException extends DatabaseException {
    public DatabaseRootNotFoundException(String message) {
	super(message);
    }
}
