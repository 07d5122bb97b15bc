package com.zenvenix.coll;

/**
 * Thrown when an index or dictionary refuses a duplicate key. The native error is mapped to this class in CollPeer.initialize.
 */
public class DuplicateKeyException extends CollectionException {
    public DuplicateKeyException(String message) {
        super(message);
    }
}
