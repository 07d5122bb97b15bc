package com.zenvenix;

/**
 * Thrown when an object that a collection refers to can not be found.
 */
public class ReferencedObjectNotFoundException extends ObjectNotFoundException {
    public ReferencedObjectNotFoundException(String message) {
	super(message);
    }
}
