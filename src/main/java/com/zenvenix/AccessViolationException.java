package com.zenvenix;

/**
 * Thrown when the database files can not be read or written.
 */
public class AccessViolationException extends DatabaseException {
    public AccessViolationException(String message) {
	super(message);
    }
}
