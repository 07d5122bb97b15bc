package com.zenvenix;

/**
 * Thrown when a database to be created already exists.
 */
public class DatabaseAlreadyExistsException extends DatabaseException {
    public DatabaseAlreadyExistsException(String message) {
	super(message);
    }
}
