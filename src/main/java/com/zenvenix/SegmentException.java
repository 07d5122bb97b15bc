package com.zenvenix;

/**
 * Thrown when an operation on a segment fails.
 */
public class SegmentException extends ObjectStoreException {
    public SegmentException(String message) {
	super(message);
    }
}
