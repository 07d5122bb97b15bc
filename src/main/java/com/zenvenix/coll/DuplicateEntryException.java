package com.zenvenix.coll;

/**
 * Thrown when a collection that allows no duplicates is given one. The native error is mapped to this class in CollPeer.initialize.
 */
public class DuplicateEntryException extends CollectionException {
    public DuplicateEntryException(String message) {
        super(message);
    }
}
