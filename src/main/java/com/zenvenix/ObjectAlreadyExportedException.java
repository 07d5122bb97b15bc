package com.zenvenix;

/**
 * Thrown when an object that is exported already is exported again.
 */
public class ObjectAlreadyExportedException extends ObjectException {
    public ObjectAlreadyExportedException(String message) {
	super(message);
    }
}
