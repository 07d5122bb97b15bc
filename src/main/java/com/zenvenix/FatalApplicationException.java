package com.zenvenix;

/**
 * Thrown when the application used the database in a way it can not recover from; the session is terminated.
 */
public class FatalApplicationException extends FatalException {
    public FatalApplicationException(String message) {
	super(message);
    }
}
