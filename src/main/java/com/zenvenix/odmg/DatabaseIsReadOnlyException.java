package com.zenvenix.odmg;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown when a database that is open for reading only is modified.
 */
public class DatabaseIsReadOnlyException extends ObjectStoreException {
    public DatabaseIsReadOnlyException(String message) {
	super(message);
    }
}
