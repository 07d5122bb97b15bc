package com.zenvenix.odmg;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown when a database that is not open is used.
 */
public class DatabaseClosedException extends ObjectStoreException {
    public DatabaseClosedException(String message) {
	super(message);
    }
}
