package com.zenvenix;

/**
 * Thrown when an object has been destroyed or can not be found.
 */
public class ObjectNotFoundException extends ObjectException {
    public ObjectNotFoundException(String message) {
	super(message);
    }
}
