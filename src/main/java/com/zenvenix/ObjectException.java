package com.zenvenix;

/**
 * Thrown when an operation on an object fails.
 */
public class ObjectException extends ObjectStoreException {
    public ObjectException(String message) {
	super(message);
    }
}
