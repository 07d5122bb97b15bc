package com.zenvenix;

/**
 * Thrown when a database to be opened does not exist.
 */
public class DatabaseNotFoundException extends DatabaseException {
    public DatabaseNotFoundException(String message) {
	super(message);
    }
}
