package com.zenvenix;

/**
 * Thrown when an operation needs a persistent object and is given a transient one.
 */
public class ObjectNotPersistentException extends ObjectException {
    public ObjectNotPersistentException(String message) {
	super(message);
    }
    public ObjectNotPersistentException(Object object) {
	super("The object " + object + " is not persistent.");
    }
}
