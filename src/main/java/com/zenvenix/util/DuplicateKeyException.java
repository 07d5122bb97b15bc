package com.zenvenix.util;

/**
 * Thrown when an index that permits no duplicates already holds another element under a key.
 */
public class DuplicateKeyException extends IndexException {
    public DuplicateKeyException(String message) {
	super(message);
    }
}
