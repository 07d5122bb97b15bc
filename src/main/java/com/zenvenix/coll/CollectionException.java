package com.zenvenix.coll;

import com.zenvenix.ObjectStoreException;

/**
 * Thrown when a collection operation fails.
 */
public class CollectionException extends ObjectStoreException {
    public CollectionException(String message) {
        super(message);
    }
}
