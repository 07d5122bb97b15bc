package com.zenvenix;

/**
 * Thrown when an iterator is used after what it walks has changed.
 */
public class StaleIteratorException extends ObjectStoreException {
    public StaleIteratorException(String message) {
	super(message);
    }
}
