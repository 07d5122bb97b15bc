package com.zenvenix;

/**
 * Thrown when a file is not a database of a format that can be read.
 */
public class DatabaseFormatException extends DatabaseException {
    public DatabaseFormatException(String message) {
	super(message);
    }
}
