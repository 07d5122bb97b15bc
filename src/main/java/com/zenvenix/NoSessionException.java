package com.zenvenix;

/**
 * Thrown when an operation needs a session and the thread has none.
 */
public class NoSessionException extends ObjectStoreException {
    public NoSessionException(String message) {
	super(message);
    }
}
