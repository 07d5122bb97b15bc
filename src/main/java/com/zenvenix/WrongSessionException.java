package com.zenvenix;

/**
 * Thrown when an object or transaction of one session is used in another.
 */
public class WrongSessionException extends ObjectStoreException {
    public WrongSessionException(String message) {
	super(message);
    }
}
