package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown when an index can not be built, found or used as asked.
 */
public class IndexException extends ObjectStoreException {
    public IndexException(String message) {
	super(message);
    }
}
