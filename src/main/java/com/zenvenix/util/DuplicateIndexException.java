package com.zenvenix.util;

/**
 * Thrown when an index is added on a path that already has one.
 */
public class DuplicateIndexException extends IndexException {
    public DuplicateIndexException(String message) {
	super(message);
    }
}
