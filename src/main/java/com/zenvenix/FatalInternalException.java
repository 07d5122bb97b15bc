package com.zenvenix;

/**
 * Thrown when the database finds an internal inconsistency; the session is terminated.
 */
public class FatalInternalException extends FatalException {
    public FatalInternalException(String message) {
	super(message);
    }
}
