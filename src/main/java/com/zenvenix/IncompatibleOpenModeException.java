package com.zenvenix;

/**
 * Thrown when a database is opened in a mode that conflicts with how it is open.
 */
public class IncompatibleOpenModeException extends DatabaseException {
    public IncompatibleOpenModeException(String message) {
	super(message);
    }
}
